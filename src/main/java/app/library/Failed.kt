package app.library

/** Fallo: `reason` es el código máquina, `detail` un texto libre opcional. */
data class Failed(
    val reason: FailReason,
    val detail: String? = null,
) : Outcome()
