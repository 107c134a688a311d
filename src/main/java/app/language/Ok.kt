/*
 * An ArchiveResult variant holding a list of RomEvidence plus unreadable member names as strings.
 */
package app.language


data class Ok(
    val roms: List<RomEvidence>,
    val unreadableMembers: List<String>,
) : ArchiveResult()
