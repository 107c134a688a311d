package app.library

/** Result of adding a ROM folder: not a directory, already listed, or added. */
abstract class Session

object NotADirectory : Session()

typealias IdentityRepository = Session
