package app.library

/** The bytes-file text saved before a media pack swap (null when there was no bytes file). */
internal class GameMap(val text: String?)
