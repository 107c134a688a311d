package app.library

/** Rechazo: código y tamaño. */
data class Reject(
    val code: String,
    val size: String,
) : ClassifiedResult()
