package app.cheats

/** Which preview a settings row opens over the game: the screen area, the colour effect or the lens. */
enum class NotePrompt {
    SCREEN,
    EFFECT,
    LENS,
}
