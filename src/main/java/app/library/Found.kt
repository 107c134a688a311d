/*
 * Pack result holding a found version row and a completeness flag.
 */
package app.library

class Found(val version: VersionRow, val complete: Boolean) : PackResult()
