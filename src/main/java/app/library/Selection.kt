/*
 * Immutable record of a selected item with its digest, kind and previousKnown.
 */
package app.library

data class Selection(val item: String, val digest: String, val kind: String, val previousKnown: String)
