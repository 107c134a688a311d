/*
 * Describes one ROM for display: its identity, region and language data, availability flags, play
 * timestamps and artwork image paths. Only shell, hasLocation and the image paths have defaults,
 * so callers can leave out images they lack. Every other field must be passed.
 */
package app.library

data class ShowcaseRom(
    val id: String,
    val filename: String,
    val shell: ShellAppearance = ShellAppearance(),
    val kind: String,
    val region: String,
    val languages: List<String>,
    val unavailable: Boolean,
    val pending: Boolean,
    val hasLocation: Boolean = true,
    val lastPlayed: Long,
    val firstSeen: Long,
    val labelPath: String = "",
    val boxFrontPath: String = "",
    val boxBackPath: String = "",
    val titlePath: String = "",
    val screenshotPath: String = "",
    val logoPath: String = "",
    val boxSpinePath: String = "",
    val boxBackZhPath: String = "",
    val boxBackEnPath: String = "",
    val boxBackCompositePath: String = "",
    val videoRegion: String,
    val rev: Int,
    val markers: List<String>,
    val preferredRegion: String,
)
