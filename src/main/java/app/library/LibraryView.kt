/*
 * A library view's scope, optional ids and named flag; toString labels it View rather than
 * LibraryView.
 */
package app.library

data class LibraryView(
    val scope: String,
    val cartridgeId: String?,
    val romId: String?,
    val item: String?,
    val named: Boolean,
) {
    override fun toString(): String =
        "View(scope=$scope, cartridgeId=$cartridgeId, romId=$romId, item=$item, named=$named)"
}
