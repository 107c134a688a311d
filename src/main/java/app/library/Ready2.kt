/*
 * A ManifestState case that carries a single ReleaseManifest.
 */
package app.library

data class Ready2(val manifest: ReleaseManifest) : ManifestState()
