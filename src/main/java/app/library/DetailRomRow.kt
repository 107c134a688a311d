/*
 * Holds one ROM version's data for a detail view: its identity and parsed filename fields, any
 * pending state with candidates, its locations and their counts, catalog and play statistics, and
 * flags that mark guessed or user-changed metadata.
 */
package app.library

/**
 * Fields such as locationCount and availableCount sit beside the locations list, and nothing in
 * this class keeps them in step with it.
 */
data class DetailRomRow(
    val id: String,
    val filename: String,
    val kind: String,
    val region: String,
    val languages: List<String>,
    val languageInferred: Boolean,
    val rev: Int,
    val versionNote: String,
    val markers: List<String>,
    val pending: Boolean,
    val pendingReason: String,
    val candidates: List<DetailCandidate>,
    val unavailable: Boolean,
    val locationCount: Int,
    val availableCount: Int,
    val locations: List<DetailLocation>,
    val overrideCount: Int,
    val catalogUpdated: Boolean,
    val catalogUserName: String,
    val playTimeMs: Long,
    val lastPlayedAt: Long,
    val lastPlayed: Long,
    val lastEndMethod: String,
    val isDefault: Boolean,
    val sizeBytes: Long,
    val folderName: String,
    val suspected: Boolean,
    /** 该行卡带是否含用户修改。 */
    val hasUserChanges: Boolean,
    val baseVersionId: String,
    val preferredRegion: String,
    /** 本版元数据靠文件名猜测。 */
    val filenameGuessed: Boolean,
    val previousFilenameNameZh: String,
    val previousFilenameNameEn: String,
    val videoRegion: String,
)
