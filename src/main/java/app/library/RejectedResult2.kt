package app.library

/** The listed apk was refused ("package" or "signature"). */
data class RejectedResult2(val reason: String, val apk: ReleaseApk) : UpdateCheck
