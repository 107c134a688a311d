/*
 * ChangeRecord is another name for SyncLanDifference; both denote the same type.
 */
package app.library

typealias ChangeRecord = SyncLanDifference
