/*
 * Confirms the steps of a sync pairing on a PairingSession. Mode 0 works in the REVIEW phase: it
 * locks a plan with no unresolved conflicts, submits a SyncTask, sends the plan's 32-byte digest
 * to the peer and starts the transfer. Any other mode confirms the pairing code during PAIRING and
 * releases pairingLatch. Both paths read and write shared session state: phase, planLocked, the
 * peer's digests and awaitingPeer.
 */
package app.library

import java.security.MessageDigest

/** Confirms the pairing code shown locally and locks the transfer plan. */
class PairingCallback(private val owner: PairingSession, private val mode: Int) : () -> Unit {
    override fun invoke(): Unit {
    when (mode) {
        0 -> {
                // Once planLocked is set, later calls in mode 0 do nothing.
                if (owner.state.phase == SyncPhase.REVIEW && !owner.planLocked) {
                    val plan = owner.plan
                    // A plan with unresolved conflicts is left unlocked and nothing is sent.
                    if (plan != null && plan.unresolvedConflicts().isEmpty()) {
                        owner.context.store.submit(SyncTask(owner.context, 0, plan))
                        val peer = owner.peer!!
                        val digest = plan.computeDigest()
                        synchronized(peer) {
                            // check and require throw if the peer is not ready or the digest is
                            // not 32 bytes long.
                            check(peer.isReady)
                            require(digest.size == 32)
                            // A received digest is kept only when it matches the local one.
                            val received = peer.receivedDigest
                            peer.receivedDigest =
                                if (received == null || !MessageDigest.isEqual(received, digest)) null else received
                            peer.sentDigest = null
                            peer.send(digest, 3)
                            // sentDigest stays null when the peer has already acknowledged;
                            // otherwise it keeps a copy of the digest.
                            if (!peer.acknowledged) {
                                peer.sentDigest = digest.copyOf()
                            }
                        }
                        owner.planLocked = true
                        // beginTransfer runs either way; awaitingPeer is published only for an
                        // unverified peer.
                        if (!owner.peer!!.isVerified) {
                            owner.publishState(owner.state.copy(awaitingPeer = true))
                        }
                        owner.beginTransfer()
                    }
                }
            }
        else -> {
                // Throws IllegalStateException outside the PAIRING phase.
                check(owner.state.phase == SyncPhase.PAIRING)
                // When forceMismatch is set, a fixed code is confirmed instead of expectedCode and
                // pairingLatch is not released.
                if (owner.forceMismatch) {
                    owner.peer!!.confirmPairing("0000-0000-0000-0000-0000-0000-0000-0000")
                } else {
                    owner.peer!!.confirmPairing(owner.peer!!.expectedCode.orEmpty())
                    owner.pairingLatch.countDown()
                    // The phase is read again after confirming and releasing the latch.
                    if (owner.state.phase == SyncPhase.PAIRING && !owner.peer!!.isReady) {
                        owner.publishState(owner.state.copy(awaitingPeer = true))
                    }
                }
            }
    }
    }
}
