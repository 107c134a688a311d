/*
 * The two invoke forms keep no state of their own; everything they touch arrives through first,
 * second and the call arguments, which are cast to the types the mode expects. A mode paired with
 * the wrong objects therefore surfaces as a ClassCastException only when the callback runs. The
 * mode 2 path reads and reports under the session's lock.
 */
package app.lorbetix

import android.graphics.RectF
import app.bridge.GameVideoTask as RowAction
import app.cheats.GamepadOverlay
import app.cheats.ListScroller as ListRow
import app.cheats.MenuHint as OverlayControl
import app.library.VideoPackStore as GameCatalog
import app.library.VideoGame as GameEntry
import app.library.LanSyncSession
import app.library.LanServiceDiscovery
import app.library.TransferStreams
import app.lorbetix.LorbeTixView as ControlLayout
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Shared callback whose body is picked by [mode]. The five-argument form records a touch area
 * (mode 0) or registers a row action; the two-argument form reports a network error (mode 2),
 * closes transfer streams and completes a future (mode 3) or picks a game variant by region.
 */
class LambdaAdapter(
    val first: Any?,
    val mode: Int,
    val second: Any?,
) : (Any?, Float, Float, Float, Float) -> Any?, (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (mode) {
            2 -> {
                val session = first as LanSyncSession
                @Suppress("UNCHECKED_CAST")
                val current = second as Ref.ObjectRef<LanServiceDiscovery?>
                val operation = p1 as String
                val code = p2 as Int
                // Holding the lock keeps the closed, failure and connection checks consistent with
                // each other while the status is emitted.
                synchronized(session.lock) {
                    if (!session.closed && session.failure == null) {
                        val connection = current.element
                            ?: throw UninitializedPropertyAccessException("lateinit property current has not been initialized")
                        // Identity check: an error from a discovery object that is no longer the
                        // session's connection is dropped.
                        if (session.connection === connection) {
                            session.emitStatus(
                                JSONObject().put("phase", "NETWORK_ERROR")
                                    .put("operation", operation).put("code", code).put("reason", "network")
                            )
                        }
                    }
                }
                Unit
            }

            3 -> {
                val streams = first as TransferStreams
                @Suppress("UNCHECKED_CAST")
                val future = second as CompletableFuture<Void?>
                val error = p2 as Throwable?
                try {
                    // The finally closes input even when closing output throws; any close failure
                    // then completes the future with that throwable in place of the original
                    // outcome.
                    try {
                        streams.output.close()
                    } finally {
                        streams.input.close()
                    }
                    if (error == null) future.complete(null) else future.completeExceptionally(error)
                } catch (t: Throwable) {
                    future.completeExceptionally(t)
                }
                Unit
            }

            else -> {
                val gameId = p1 as Long
                @Suppress("UNCHECKED_CAST")
                val games = p2 as List<GameEntry>
                // Normalizes the requested region, so " USA " becomes usa; a null first becomes
                // the empty string.
                val requested = (first as String?)?.trim()?.lowercase(Locale.ROOT) ?: ""
                // an empty or generic region falls back to the catalog's region for the game
                val region = if (requested.isEmpty() || requested == "wor" || requested == "unk") {
                    (second as GameCatalog).index.regionsById[gameId]
                } else {
                    requested
                }
                // Scans variants of every game in order and takes the first with that region; a
                // null region matches nothing. The fallback is the first game's default variant,
                // which throws for an empty games list or when no variant has the default id.
                games.asSequence().flatMap { it.variants }.firstOrNull { region != null && it.region == region }
                    ?: games.first().let { game -> game.variants.first { it.id == game.defaultVariantId } }
            }
        }

    override fun invoke(item: Any?, x: Float, y: Float, width: Float, height: Float) {
        when (mode) {
            0 -> {
                val control = item as OverlayControl
                @Suppress("UNCHECKED_CAST")
                val index = (first as List<Pair<Any?, Number>>).first { it.first == control }.second.toInt()
                // RectF takes left, top, right and bottom, so width and height are added to x and
                // y; x=10 with width=40 gives right=50.
                if (index >= 0) {
                    (second as ControlLayout).touchAreas.add(Pair(RectF(x, y, width + x, height + y), index))
                }
            }

            else -> {
                val renderer = first as GamepadOverlay
                // The area is shifted down by the overlay's top inset, so the y passed in is
                // measured from that inset.
                renderer.addTouchArea(
                    x, renderer.metrics.topInset() + y, width, height,
                    RowAction(item as Int, 1, renderer, second as ListRow)
                )
            }
        }
    }
}
