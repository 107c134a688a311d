package app.lorbetix

import app.bridge.LoadState

/** The slot is empty, does not decode, or belongs to a key or variant that is not accepted. */
object CaptureEmpty : LoadState()

/** No capture for this epoch. */
object CaptureIdle : LoadState()

/** The slot file is missing. */
object CaptureMissing : LoadState()
