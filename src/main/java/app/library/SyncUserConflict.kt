/*
 * Bundles a local and a remote SyncUserRecord with the observed WebDavClient.
 */
package app.library

internal data class SyncUserConflict(
    val local: SyncUserRecord,
    val remote: SyncUserRecord,
    val observed: WebDavClient
)
