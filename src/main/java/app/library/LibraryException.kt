/*
 * Library error whose constructors pass a message and an optional cause to Exception.
 */
package app.library

class LibraryException : Exception {
    constructor(message: String) : super(message, null)

    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
