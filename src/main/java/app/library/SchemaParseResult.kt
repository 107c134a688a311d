package app.library

/** Base of a media pack's parsed state; UnrecognizedSchema carries an unknown schema version. */
abstract class SchemaParseResult
