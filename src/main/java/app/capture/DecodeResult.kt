package app.capture

/** Result of reading a state container. */
sealed class DecodeResult
