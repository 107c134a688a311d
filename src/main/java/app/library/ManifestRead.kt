package app.library

import android.graphics.BitmapFactory
import java.io.File

/** What reading a media pack's manifest gives: the files to import ([CatalogResult]) or a decision ([DataSourceResult]). */
typealias ManifestRead = FileNames

/** Most pixels one imported media image may decode to. */
private const val MAX_IMAGE_PIXELS = 4096L * 4096L

/**
 * True when [file] has an image header the platform can decode and its size fits the pixel
 * budget; only the header is read.
 */
fun FileNames.Companion.isValidImage(file: File): Boolean {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    val width = options.outWidth.toLong()
    val height = options.outHeight.toLong()
    return width > 0 && height > 0 && width * height <= MAX_IMAGE_PIXELS
}
