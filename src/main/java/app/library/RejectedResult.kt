/*
 * Pack result for a rejection, carrying a failure reason and optional detail text.
 */
package app.library

data class RejectedResult(val reason: FailReason, val detail: String?) : PackResult()
