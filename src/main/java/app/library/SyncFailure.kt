package app.library

import java.io.IOException

/** A failed sync exchange; [key] names the unit it failed on, once known. */
class SyncFailure(message: String? = null, cause: Throwable? = null) : IOException(message, cause) {
    var key: String? = null
}
