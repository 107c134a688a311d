/*
 * Reports a failed I/O result as an IoResult that carries the exception and an accepted flag.
 */
package app.lorbetix

data class IoFailed(val accepted: Boolean, val error: Exception): IoResult()
