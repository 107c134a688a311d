package app.library

/** A quick save was still being written when the sync wanted it. */
class QuickSaveUnfinishedException : Exception()
