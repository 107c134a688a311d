package app.library

import java.io.File

/** A media pack read from disk: its state, its files by (game id, region) then kind, and why it failed. */
data class Indexed(val status: PackStatus, val files: Map<Pair<Long, String>, Map<String, File>>, val failure: String?)

typealias IndexedResult = Indexed
typealias ManifestResult = Indexed
