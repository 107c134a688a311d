/*
 * Kind 0 reads a whole archive into bytes and throws ParseFailure when it cannot be read. Any
 * other kind returns the label of the paired device whose id matches, or empty when none does.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.net.Uri
import app.library.ParseFailure
import app.library.PeerRegistry
import java.io.File

class StoredItemLoader(val activity: Activity, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> {
            val path = (value as String).trim()
            // The path is trimmed first; only content: and file: URIs go through the content
            // resolver, and anything else must be an existing regular file.
            if (path.startsWith("content:") || path.startsWith("file:")) {
                activity.contentResolver.openInputStream(Uri.parse(path))?.use { it.readBytes() }
                    ?: throw ParseFailure("压缩包读不到")
            } else {
                File(path).takeIf(File::isFile)?.readBytes() ?: throw ParseFailure("压缩包读不到")
            }
        }
        else -> activity.applicationContext.getSharedPreferences("device-lan-pairings", Context.MODE_PRIVATE)
            .let(::PeerRegistry).listLabeled()
            .firstOrNull { it.id == value as String }?.label
            .orEmpty()
    }
}
