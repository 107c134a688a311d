/*
 * Groups a video pack's info and manifest with the directory holding it.
 */
package app.library

import java.io.File

data class Installed(val info: VideoPackInfo, val manifest: VideoManifest, val directory: File)
