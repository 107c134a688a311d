package app.library

/** The library's wall clock (epoch millis and zone). */
typealias SystemClock = SystemClock2
