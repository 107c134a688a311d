package app.capture

/** Not a valid state container. */
object DecodeEmpty : DecodeResult()
