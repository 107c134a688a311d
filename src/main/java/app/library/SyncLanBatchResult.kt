/*
 * Sums up one LAN sync batch and decides whether to commit it.
 */
package app.library

data class SyncLanBatchResult(
	val units: List<SyncLanUnitResult>,
	val unavailable: Set<String>,
	val pendingReasons: Map<String, String>,
	val blockingPreflight: Set<String>
) {
	/**
	 * True only when nothing blocks preflight and each unit is committed on both sides or pending
	 * identity remotely with no local status; empty units pass.
	 */
	val isCommittable: Boolean
		get() = blockingPreflight.isEmpty() && units.all {
			(it.remote == ItemStatus.COMMITTED && it.local == ItemStatus.COMMITTED) || (
					it.remote == ItemStatus.PENDING_IDENTITY && it.local == null)
		}
}
