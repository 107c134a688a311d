/*
 * Describes a release on a channel: its tag, its packs, and an optional apk and apk rollout.
 */
package app.library

data class ReleaseManifest(
    val channel: String,
    val releaseTag: String,
    val apk: ReleaseApk?,
    val packs: ReleasePacks,
    val apkRollout: ApkRollout?,
)
