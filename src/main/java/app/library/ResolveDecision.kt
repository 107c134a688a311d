package app.library

/** What a failed NSD resolve does with its service; label is the name written to the log. */
enum class ResolveDecision(val label: String) {
    LOST("lost"),
    DROP("drop"),
    RETRY_LATER("retry_later"),
    RETRY_NOW("retry_now"),
}
