/*
 * Describes a named, categorized non-game result; provide always returns null.
 */
package app.language

data class NonGameResult(val name: String, val category: String) : HitProvider() {
    override fun provide(): Pending? = null

    override fun toString(): String = "NonGame(name=$name, category=$category)"
}
