/*
 * Row model for menu lists: a title with an optional subtitle, tags, value text and help, plus
 * display flags that screens set per row.
 */
package app.cheats

import android.graphics.Bitmap

class CheatRow(
    val title: String, var subtitle: String? = null, var tags: List<String> = emptyList(),
    var valueText: String? = null, var checked: Boolean = false, var highlighted: Boolean = false,
    val bold: Boolean = false, var help: String = "", val hidden: Boolean = false,
    var dimmed: Boolean = false, val capabilities: List<String> = emptyList(),
    val arrows: Boolean = false,
) {
    /** The row shows a value the game sets for itself. */
    var own = false
    var kind: ItemKind? = null
    var thumbnail: Bitmap? = null
    var expanded = false
    var hint = ""
}
