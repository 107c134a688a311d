/*
 * Holds a name in Chinese and English, together with its raw form.
 */
package app.library

data class PlacedName(val zh: String, val en: String, val raw: String)
