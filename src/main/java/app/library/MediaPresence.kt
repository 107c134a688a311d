/*
 * Records whether media is present, with an origin that may be null.
 */
package app.library

data class MediaPresence(val present: Boolean, val origin: String?)
