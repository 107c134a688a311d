/*
 * Holds a RomEvidence and a HitProvider result together as one immutable pair.
 */
package app.library

import app.language.HitProvider
import app.language.RomEvidence

data class PreparedMatch(
    val evidence: RomEvidence,
    val result: HitProvider,
)
