package app.cheats

/** One footer button: its keys and the label after them. */
data class MenuHint(@JvmField val keys: List<String>, val label: String) {
    constructor(key: String, label: String) : this(listOf(key), label)
    /**
     * Label-first order, for one label over several keys, like the page hint.
     */
    constructor(label: String, keys: List<String>) : this(keys, label)
}
