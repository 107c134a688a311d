package app.cheats

/** What an overlay needs after a frame: BaseOverlayView.advance reads the ordinal. */
enum class RepeatState { MOVING, BREATHING, STILL }
