/*
 * An ArchiveResult variant that carries only a file name and nothing else.
 */
package app.language


data class NoRom(val fileName: String) : ArchiveResult()
