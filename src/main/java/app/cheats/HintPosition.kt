/*
 * Two places a hint can sit: at the bottom start or at the top.
 */
package app.cheats

enum class HintPosition { BOTTOM_START, TOP }
