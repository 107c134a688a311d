package app.bridge

import android.content.Context
import java.io.InputStream

// mode 0 opens the catalog database asset, any other mode the cheats database asset.
class AssetStreamOpener(
    val context: Context,
    val mode: Int
) : () -> InputStream {
    /**
     * Each call opens a new stream, which the caller must close.
     */
    override fun invoke(): InputStream {
        return when (mode) {
            0 -> context.assets.open("catalog.sqlite")
            else -> context.assets.open("cheats.sqlite")
        }
    }
}
