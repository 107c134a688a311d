package app.library

/** Cruce contra un pack: plataforma y clave del pack. */
data class MatchedPlatform(
    val platform: String,
    val packKey: String,
) : PlatformMatch()
