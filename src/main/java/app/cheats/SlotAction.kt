/*
 * The three actions on a slot: load, save and delete.
 */
package app.cheats

enum class SlotAction { LOAD, SAVE, DELETE }
