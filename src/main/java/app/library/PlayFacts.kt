package app.library

/**
 * Hechos de juego: tiempo jugado (ms), momento de la última partida y
 * cómo terminó esa partida.
 */
data class PlayFacts(
    val playTimeMs: Long,
    val lastPlayedAt: Long?,
    val lastEndMethod: String?,
)
