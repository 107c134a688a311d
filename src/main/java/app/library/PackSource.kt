package app.library

/** Where a media pack is imported from: a folder ([FileResult]) or an archive ([FileInputReader]). */
typealias PackSource = DataSource
