package app.library

/** Verdict on a save payload: accepted (with the bytes to keep) or rejected with a code. */
sealed class ClassifiedResult
