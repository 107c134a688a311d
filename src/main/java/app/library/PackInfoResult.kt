package app.library

/** What pack_info says about a pack database file; the found case is ScanRange(schema, data). */
abstract class PackInfoResult {
    class Unreadable(val message: String) : PackInfoResult()
    object Missing : PackInfoResult()
}

typealias PackMeta = ScanRange
typealias ValidFileState = PackInfoResult.Unreadable
typealias MissingFileState = PackInfoResult.Missing
