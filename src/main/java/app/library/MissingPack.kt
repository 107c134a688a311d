package app.library

/** No media pack is installed: the pack state "absent". */
object MissingPack : SchemaParseResult() {
    override fun toString() = "Missing"
}

// The media-pack state (MissingPack, UnrecognizedSchema or Ready) under the names its users give it.
typealias PackStatus = SchemaParseResult
typealias NoMediaPack = MissingPack
typealias UnsupportedMediaPack = UnrecognizedSchema
