/*
 * Describes a release APK: its identity, signing certificate hash, bilingual notes, pack
 * compatibility and downloadable artifact.
 */
package app.library

data class ReleaseApk(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val certificateSha256: String,
    val notesZh: String,
    val notesEn: String,
    val supportedPackSchemas: ReleaseSchemaSet,
    val bundledPackVersions: ReleaseBundledPacks,
    val artifact: ReleaseAsset,
)
