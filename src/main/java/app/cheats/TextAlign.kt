/*
 * Horizontal text alignment, passed to the overlay's drawText calls.
 */
package app.cheats

enum class TextAlign { LEFT, CENTER, RIGHT }
