/*
 * Five resume states, NONE through UNREADABLE, carried as a plain enum.
 */
package app.lorbetix

enum class ResumeState { NONE, USED, FRESH, FINGERPRINT, UNREADABLE }
