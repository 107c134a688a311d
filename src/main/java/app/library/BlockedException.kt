package app.library

/** The store cannot take the incoming unit now (a session or lock holds it). */
class BlockedException : Exception()
