package app.library

/** Monitor held while the WebDAV credential key is created or deleted in AndroidKeyStore. */
object KeystoreLock
