package app.library

/** Told how long a stamped phase (ms) waited between being recorded and being delivered. */
typealias PhaseListener = (Long) -> Any?
