/*
 * Data-class subtype of SyncUtils that carries one ReleaseApk value.
 */
package app.library

data class Listed(val apk: ReleaseApk) : SyncUtils()
