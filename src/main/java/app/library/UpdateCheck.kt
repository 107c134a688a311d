package app.library

/** Result of checking the release manifest for an app update. */
sealed class UpdateCheck
