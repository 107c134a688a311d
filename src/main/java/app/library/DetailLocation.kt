/*
 * One place a ROM is stored: its name, its folder and whether it is available.
 */
package app.library

data class DetailLocation(val name: String, val folder: String, val available: Boolean)
