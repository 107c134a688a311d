/*
 * Bundles a ROM file with its identification result, user correction and resolved assignment.
 */
package app.library

data class Selected(
    val rom: RomFileRow,
    val result: IdentificationResultRow?,
    val correction: UserCorrectionRow?,
    val assignment: ResolvedInfo,
)
