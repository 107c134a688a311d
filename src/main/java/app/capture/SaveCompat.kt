package app.capture

/** Whether a state file can be loaded by the session's core. */
sealed class SaveCompat

object SaveOk : SaveCompat()

object SaveUnsupported : SaveCompat()
