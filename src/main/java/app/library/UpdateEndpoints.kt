package app.library

import java.io.File
import java.util.Locale

internal object UpdateEndpoints {
    private const val GLOBAL_HOST = "https://cdn-global.example"
    private const val REGIONAL_HOST = "https://cdn-regional.example"

    var customOrigin: String? = null

    @Volatile
    var testChannel: Boolean = false

    @Volatile
    var source: ScanSource = resolve(detectDeviceModel(), Locale.getDefault().language, null, false)

    /** Whether a listed APK must name its signing certificate digest to be offered. */
    @Volatile
    var requireSignature: Boolean = true

    /** The manifest address of the selected source; null when the device has no update source. */
    val manifestUrl: String?
        get() = (source as? UpdateDownloader)?.manifestUrl

    fun basePath(model: String?, origin: String): String = "$origin/android/$model/client2"

    // 无机型且无自定义源时不提供更新；有自定义源时以默认机型拼路径；中文环境优先使用区域主机
    fun resolve(model: String?, language: String, origin: String?, test: Boolean): ScanSource {
        var device = model
        if (device == null) {
            if (origin == null) {
                return NoUpdateSource
            }
            // This default model is used only when a custom origin is given.
            device = "BW03"
        }
        val global = basePath(device, GLOBAL_HOST)
        if (origin != null) {
            // With a custom origin, the manifest comes from the origin, both fallbacks are the
            // global path, and there is no secondary.
            return UpdateDownloader("$origin/updates-v3.json", origin, global, global, null)
        }
        val chinese = language == "zh"
        val suffix = if (test) "-test" else ""
        // For "zh" with test on, primary is the regional ".../client2-test" and secondary the
        // global one. The global field never carries the suffix.
        val primary = basePath(device, if (chinese) REGIONAL_HOST else GLOBAL_HOST) + suffix
        val secondary = basePath(device, if (!chinese) REGIONAL_HOST else GLOBAL_HOST) + suffix
        return UpdateDownloader("$primary/updates-v3.json", null, global, primary, secondary)
    }
}

/** The update source of a device without an update channel: it lists nothing and serves nothing. */
internal object NoUpdateSource : ScanSource {
    override fun load(asset: ReleaseAsset, file: File, options: TransferTask?, callback: (Long, Long) -> Unit): HoldCodec =
        FailedResult("unavailable")

    override fun summary(): ManifestState = MissingLoad
}
