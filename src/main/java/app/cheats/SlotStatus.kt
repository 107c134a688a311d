/*
 * A slot's status, one of five: empty, ready, no shot, or two unreadable kinds.
 */
package app.cheats

enum class SlotStatus { EMPTY, READY, NO_SHOT, UNREADABLE, UNREADABLE_BARE }
