/*
 * Wraps one scan target as a result of the ResultBase type.
 */
package app.library

class FileEntry(val file: ScanTarget) : ResultBase()
