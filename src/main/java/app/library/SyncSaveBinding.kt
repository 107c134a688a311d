/*
 * Binds a save to a profile revision, platform, core and state compatibility key, validated on
 * construction.
 */
package app.library

data class SyncSaveBinding(
    val profileKey: String,
    val profileRevision: Int,
    val platform: String,
    val coreKey: String,
    val stateCompatKey: String,
) {
    /** The sync manager's names for [profileKey] and [coreKey]. */
    val profileId: String get() = profileKey

    val core: String get() = coreKey

    /**
     * Construction throws IllegalArgumentException for any blank key or a revision below 1.
     */
    init {
        require(profileKey.isNotBlank() && platform.isNotBlank())
        require(coreKey.isNotBlank() && stateCompatKey.isNotBlank())
        require(profileRevision > 0)
    }
}
