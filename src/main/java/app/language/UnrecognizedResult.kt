package app.language

/**
 * Carries only inferred languages and no pending value, so provide returns null.
 */
data class UnrecognizedResult(val inferredLanguages: List<String>) : HitProvider() {
    override fun provide(): Pending? = null

    override fun toString(): String = "Unrecognized(inferredLanguages=$inferredLanguages)"
}
