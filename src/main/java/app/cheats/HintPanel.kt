package app.cheats

/** What the pop-out detail panel shows for the selected row: its key codes, and an optional
 *  label and value pair. */
class HintPanel(
    val keys: List<Int>,
    val progress: Float = 0f,
    val highlight: Boolean = false,
    val work: Pair<String, String>? = null,
)
