/*
 * An UpdateCheck outcome that carries nothing but a reason string.
 */
package app.library

data class Failed2(val reason: String) : UpdateCheck
