/*
 * Bundles several small callbacks in one class, with kind choosing the behaviour of the
 * two-argument invoke and target holding the object each acts on. The splash condition keeps the
 * screen up while Godot has not started. The two-argument forms complete futures, log phases,
 * write journal files, throttle download progress, record import failures or find a video clip.
 * The five-argument form registers menu hit targets. Each kind casts target and arguments to fixed
 * types, so a mismatch fails at call time.
 */
package app.splash

import androidx.core.splashscreen.SplashScreen
import app.bridge.SessionTask
import app.lorbetix.JournalStore
import app.cheats.MenuHint
import app.cheats.RewindView as TslTemplateTask
import app.lambda.FunctionDispatch
import app.library.ImportRowState
import app.library.LibraryStore
import app.library.PhaseLog
import app.library.RowMapper3
import app.library.UpdateTask
import app.library.VideoClip
import org.godotengine.godot.Godot
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * Merged callback: a splash-screen condition plus two- and five-argument lambdas, selected by [kind].
 */
internal class SplashCallback(
    val kind: Int,
    val target: Any?,
) : SplashScreen.KeepOnScreenCondition, (Any?, Any?) -> Any?, (Any?, Float, Float, Float, Any?) -> Any? {

    override fun shouldKeepOnScreen(): Boolean {
        // Keep the splash screen up until Godot reports that it has started.
        return (target as Godot).runStatus != Godot.RunStatus.STARTED
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            1 -> {
                p1 as Void?
                p2 as Throwable?
                if (p2 == null) (target as CompletableFuture<Void?>).complete(null)
                else (target as CompletableFuture<Void?>).completeExceptionally(p2)
            }
            2 -> {
                p1 as String
                p2 as String
                (target as PhaseLog).recordPhase(p1 as String, p2 as String)
            }
            3 -> {
                p1 as File
                p2 as ByteArray
                (target as JournalStore).writeAtomic(p1 as File, p2 as ByteArray, null)
            }
            // Here downloadedBytes holds the nanoTime of the last report, not a byte count, and
            // zero means nothing has been reported yet.
            5 -> {
                val received = p1 as Long
                val sizeBytes = p2 as Long
                val current = System.nanoTime()
                val reportProgress: Boolean
                synchronized((target as UpdateTask).lock) {
                    target.received = received
                    target.sizeBytes = sizeBytes
                    target.task?.setProgress(received, sizeBytes)
                    val last = target.downloadedBytes
                    val elapsed = current - last
                    val isComplete = received >= sizeBytes
                    val lastSentZero = last == 0L
                    // Report at most every 200 ms, except for the first and the final update.
                    reportProgress = lastSentZero || elapsed >= 200_000_000L || isComplete
                    if (reportProgress) target.downloadedBytes = current
                }
                // The listener is called outside the lock. For example, with the last report 150
                // ms ago and received below sizeBytes nothing is sent, while at 250 ms a snapshot
                // is sent.
                if (reportProgress) target.listener.invoke(target.snapshot())
            }
            // getValue throws NoSuchElementException when the key has no rows; otherwise every row
            // under the key gets the same IOException recorded.
            6 -> {
                p1 as String
                val error = p2 as IOException
                (target as LinkedHashMap<String, List<Pair<ImportRowState, Any?>>>).getValue(p1)
                    .forEach { entry ->
                        LibraryStore.recordFailure(entry.first, error)
                    }
            }
            else -> {
                p1 as Long
                // Each list element is expanded through RowMapper3(25), and the first VideoClip
                // whose key equals the target string is returned, or null if none match. Any kind
                // other than 1, 2, 3, 5 and 6 lands here.
                val match = (p2 as List<*>).asSequence()
                    .flatMap(RowMapper3(25) as (Any?) -> Sequence<Any?>)
                    .firstOrNull { (it as VideoClip).key == target as String }
                return match as VideoClip?
            }
        }
        return Unit
    }

    override fun invoke(p1: Any?, p2: Float, p3: Float, p4: Float, p5: Any?) {
        val hint = p1 as MenuHint
        val x = p2
        val y = p3
        val w = p4
        val h = p5 as Float
        val tsl = target as TslTemplateTask
        // Every hint gets a hit target over its own rectangle.
        tsl.addHitTarget(x, y, w, h, SessionTask(tsl, 17, hint))
        // For the exact L1, R1 pair, a second target is added for the R1 key, placed after the L1
        // key width plus two 4-unit gaps. For example, x of 10 and an L1 width of 20 give x 38.
        if (hint.keys == listOf("L1", "R1")) {
            tsl.addHitTarget(
                tsl.brush.keyWidth("L1") + (x + 4.0f) + 4.0f,
                y,
                tsl.brush.keyWidth("R1"),
                h,
                FunctionDispatch(8, tsl),
            )
        }
    }
}
