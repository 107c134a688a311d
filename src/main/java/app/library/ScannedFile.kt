/*
 * Gives ScanTarget the name ScannedFile, under which ScanFolderResult.Success lists its discovered
 * files, and gives FileCheck the name FileTask.
 */
package app.library

typealias ScannedFile = ScanTarget
typealias FileTask = FileCheck
