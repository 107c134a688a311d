package app.library

import app.library.SyncSession2 as SyncUserEvents

/** Checks whether the transfer for the given id has stopped. */
class StoppedCheck(private val owner: SyncUserEvents, private val id: String, private val kind: Int) : () -> Any? {
    /**
     * Every kind gives the same result, owner.stopped(id).
     */
    override fun invoke(): Any? = when (kind) {
        0 -> owner.stopped(id)
        1 -> owner.stopped(id)
        else -> owner.stopped(id)
    }
}
