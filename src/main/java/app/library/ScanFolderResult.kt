package app.library

/** What walking a ROM folder found: nothing (folder missing), a failure partway, or the files. */
sealed class ScanFolderResult {
    /** The folder is missing or not a directory. */
    object Err : ScanFolderResult()

    /** Some directory under the folder could not be listed. */
    class PartialFailure : ScanFolderResult()

    class Success(val discovered: List<ScannedFile>) : ScanFolderResult()
}

// The same outcomes under the names the folder settlement uses.
typealias ScanFailure = ScanFolderResult
typealias ScanMissing = ScanFolderResult.Err
typealias ScanCancelled = ScanFolderResult.PartialFailure
typealias ScanComplete = ScanFolderResult.Success
