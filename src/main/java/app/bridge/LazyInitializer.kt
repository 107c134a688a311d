/*
 * Produces one value per index, chosen when the function is constructed. The values include
 * constants, clock readings, handlers from EmuActivity, lookup tables parsed from bundled
 * resources, a single-thread executor, an HTTP client and a temp-directory cleaner. The class
 * holds no state besides index, so each invoke computes its value again.
 */
package app.bridge

import android.os.Build
import app.language.Defaults
import app.library.PackCleaner
import app.library.StatusCodeInterceptor
import app.library.SyncCodec
import app.library.SyncHistory
import app.library.SyncHistoryArchive
import app.library.readResourceText
import app.platform.PlatformCatalog
import com.rallezo.emu.EmuActivity
import java.io.File
import java.security.MessageDigest
import org.godotengine.godot.Godot
import org.godotengine.godot.utils.DialogUtils
import org.json.JSONObject

class LazyInitializer(
    @JvmField val index: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (index) {
            0 -> Build.VERSION.SDK_INT

            1 -> Unit

            2 -> Unit

            3 -> EmuActivity.saveSlotDoneHandler()

            4 -> EmuActivity.slotLoadedHandler()

            5 -> 1.0f

            6 -> Unit

            7 -> run {
                // A missing resource fails with IllegalStateException; lines that are empty or
                // start with "#" are skipped.
                val stream = Defaults::class.java.getResourceAsStream("/t2s.tsv")
                    ?: throw IllegalStateException("缺少繁简对照表 t2s.tsv")
                stream.bufferedReader().useLines { lines ->
                    lines.filter { it.isNotEmpty() && !it.startsWith("#") }
                        .associateTo(HashMap()) { line ->
                            val cut = line.indexOf('\t')
                            // Each line splits at its first tab. A line with no tab or with a
                            // leading tab fails, and "a\tb\tc" maps "a" to "b\tc"; a repeated key
                            // keeps its last value.
                            require(cut > 0) { "繁简对照表有一行没有分隔" }
                            line.substring(0, cut) to line.substring(cut + 1)
                        }
                }
            }

            // Every non-empty prefix of every key in the table.
            8 -> Defaults.primary.value.keys.flatMapTo(HashSet()) { legacyId ->
                (1..legacyId.length).map { legacyId.substring(0, it) }
            }

            // Seconds since the epoch, whereas index 13 returns milliseconds.
            9 -> System.currentTimeMillis() / 1000

            10 -> false

            11 -> run {
                java.util.concurrent.Executors.newSingleThreadExecutor(
                    NamedThreadFactory(8)
                )
            }

            12 -> run {
                // Zero connect and read timeouts mean no timeout in OkHttp.
                okhttp3.OkHttpClient.Builder().connectTimeout(0, java.util.concurrent.TimeUnit.SECONDS).readTimeout(0, java.util.concurrent.TimeUnit.SECONDS).retryOnConnectionFailure(true).addNetworkInterceptor(StatusCodeInterceptor()).build()
            }

            13 -> {
                System.currentTimeMillis()
            }

            14 -> {
                // Throws if java.io.tmpdir is unset.
                PackCleaner(File(System.getProperty("java.io.tmpdir")!!))
            }

            15 -> false

            16 -> Unit

            17 -> runCatching {
                // Gives null when the transform can't be built, instead of throwing.
                android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII")
            }.getOrNull()

            18 -> {
                val readings = JSONObject(readResourceText("search-pinyin/readings.json")).getJSONObject("readings")
                buildMap {
                    for (character in readings.keys()) {
                        val candidate = readings.getJSONArray(character)
                        // Keeps the first two entries of each character's array; a shorter array
                        // throws JSONException.
                        put(character, listOf(candidate.getString(0), candidate.getString(1)))
                    }
                }
            }

            // Hex SHA-256 of an empty encoded archive.
            19 -> {
                val archive = SyncHistoryArchive(SyncHistory(), emptyMap(), emptyMap())
                // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
                MessageDigest.getInstance("SHA-256").digest(SyncCodec.encodeHistory(archive, true)).joinToString("") { byte -> "%02x".format(byte).take(2) }
            }

            20 -> true

            21 -> PlatformCatalog()

            22 -> { Godot.u() }

            else -> { DialogUtils.i() }
        }
    }
}
