/*
 * Holds an id, local and remote SyncSaveDocument values, and a WebDavClient.
 */
package app.library

data class SyncSaveConflict(
    val id: String,
    val local: SyncSaveDocument,
    val remote: SyncSaveDocument,
    val observed: WebDavClient
)
