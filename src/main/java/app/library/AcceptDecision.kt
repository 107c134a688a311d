package app.library

/** Answer to a media pack handed in for import. */
interface AcceptDecision
