package app.library

/** Video pack task support. */
object VideoManager {
    /** Handed to a running video pack task: the store whose cancellation it checks. */
    class Cancellation(val store: VideoPackStore)
}
