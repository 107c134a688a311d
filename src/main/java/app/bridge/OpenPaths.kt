package app.bridge

import java.io.File

/** Resolved paths for an open library. */
data class OpenPaths(
    /** Library root directory. */
    val directory: File,
    /** Catalog file. */
    val catalog: File,
    /** Saves directory. */
    val saves: File,
    /** This device's id. */
    val deviceId: String,
    /** Staging directory. */
    val staging: File,
    /** Cheats directory, if any. */
    val cheats: File?,
    /** External storage directory. */
    val external: File,
    /** Documents directory. */
    val documents: File
)
