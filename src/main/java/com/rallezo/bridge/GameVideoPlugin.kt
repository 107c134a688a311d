/*
 * Plays video into a GL texture and exposes its state to Godot scripts through strings and
 * counters that the scripts poll. Each play or stop call takes the next token from tokenCounter,
 * returns it at once and posts the real work to the main thread. The render thread then consumes
 * pending frames in onGLDrawFrame, publishing the texture transform and a frame count. The
 * surfaces, the frame flag and the active token are shared between threads under lock. The
 * activity's pause, resume and destroy callbacks suspend, release or resume playback and report
 * the outcome in statusJson.
 */
package com.rallezo.bridge

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import app.bridge.FunctionTask
import app.bridge.PlaybackController
import app.bridge.TaskRunner2 as RenderThreadTask
import app.bridge.StopPlaybackAction
import app.bridge.VideoActionTask
import app.bridge.VideoPlaybackTask
import app.bridge.ViewUpdateRunnable
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL10
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

class GameVideoPlugin(@JvmField val engine: Godot) : GodotPlugin(engine) {
    override fun getPluginName(): String = "GameVideo"

    @JvmField val lock = Any()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val tokenCounter = AtomicInteger()
    @JvmField val frameReady = AtomicBoolean()
    @JvmField val frameCount = AtomicInteger()
    /**
     * Filled on every consumed frame; lastMatrix keeps the last published matrix so the two can be
     * compared.
     */
    @JvmField val textureMatrix = FloatArray(16)
    @JvmField val lastMatrix = FloatArray(16)
    @JvmField var active = true
    @JvmField @Volatile var disabled = false
    @JvmField var lastToken = 0
    @JvmField var activeToken = 0
    @JvmField @Volatile var releasedToken = 0
    @JvmField var textureId = 0
    @JvmField var lastFrameTime = 0L
    @JvmField var player: PlaybackController? = null
    @JvmField var surfaceTexture: SurfaceTexture? = null
    @JvmField var surface: Surface? = null
    @JvmField @Volatile var statusJson = "{}"
    // Bumped whenever the texture transform changes.
    @JvmField @Volatile var matrixVersion = 0
    @JvmField @Volatile var transformJson = "[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]"

    fun postToMain(action: () -> Any?) { mainHandler.post(FunctionTask(action, 3)) }

    fun releaseSurfaces() {
        surface?.release(); surface = null
        surfaceTexture?.release(); surfaceTexture = null
        frameReady.set(false)
    }

    /**
     * Does nothing when there is no player; frames reads 0 until the player is prepared.
     */
    fun updateStatus() {
        val targetPlayer = player ?: return
        statusJson = JSONObject()
            .put("token", lastToken)
            .put("state", targetPlayer.state)
            .put("position_ms", targetPlayer.position)
            .put("frames", if (targetPlayer.prepared) frameCount.get() else 0)
            .toString()
    }

    fun stopPlayer() {
        mainHandler.removeCallbacks(frameTask)
        // The released flag stops the MediaPlayer from being released twice.
        player?.takeIf { !it.released }?.apply {
            released = true
            (this.player.mediaPlayer as MediaPlayer).release(); state = "released"
        }
        player = null
        if (textureId > 0) {
            val id = textureId
            // The texture is deleted on Godot's render thread, where its GL context lives;
            // textureId is cleared straight away so that a second stop does not queue another
            // deletion.
            runOnRenderThread(RenderThreadTask(this, 4, VideoActionTask(id, 1, this)))
            textureId = 0
        }
    }

    fun scheduleFrameCheck() {
        lastFrameTime = android.os.SystemClock.elapsedRealtimeNanos()
        mainHandler.removeCallbacks(frameTask)
        mainHandler.post(frameTask)
    }
    @JvmField val frameTask = ViewUpdateRunnable(0, this)

    override fun onMainResume() {
        active = true
        val current = player
        if (current != null) {
            // A player that rejects the state change is marked as errored, rather than letting the
            // exception escape the activity callback.
            try { current.setActive(true) } catch (e: IllegalStateException) { current.markError() }
            updateStatus()
            if (current.state == "playing") scheduleFrameCheck()
        }
    }
    override fun onMainPause() {
        active = false
        mainHandler.removeCallbacks(frameTask)
        // With a texture, the player is torn down completely and nothing restarts it on resume;
        // without one, it is only paused in place.
        if (textureId > 0) {
            stopPlayer()
            statusJson = JSONObject().put("token", lastToken).put("state", "released").toString()
        } else {
            val current = player
            if (current != null) {
                try { current.setActive(false) } catch (e: IllegalStateException) { current.markError() }
                updateStatus()
            }
        }
    }
    override fun onMainDestroy() {
        // A fresh token is taken so that, once the surfaces are released, released() returns true
        // for this token and every earlier one.
        val token = tokenCounter.incrementAndGet(); stopPlayer()
        synchronized(lock) { releaseSurfaces(); releasedToken = token }
        statusJson = "{}"
    }

    @UsedByGodot fun play(path: String, width: Int, height: Int, loop: Boolean, volume: Double): Int {
        val token = tokenCounter.incrementAndGet()
        // When disabled, nothing is posted, and the status reports an error for the returned
        // token.
        if (disabled) { statusJson = JSONObject().put("state", "error").put("token", token).toString(); return token }
        postToMain(VideoPlaybackTask(this, token, width, path, height, loop, volume, 0))
        return token
    }
    @UsedByGodot fun stop(): Int { val token = tokenCounter.incrementAndGet(); postToMain(StopPlaybackAction(this, token, true)); return token }
    @UsedByGodot fun stopImmediately(): Int { val token = tokenCounter.incrementAndGet(); postToMain(StopPlaybackAction(this, token, false)); return token }
    @UsedByGodot fun status(): String = statusJson
    /**
     * Tokens only grow, so releasing one token also covers every lower one: with releasedToken at
     * 7, released(5) is true and released(8) is false.
     */
    @UsedByGodot fun released(token: Int): Boolean = releasedToken >= token
    @UsedByGodot fun transform(): String = transformJson
    @UsedByGodot fun transformVersion(): Int = matrixVersion
    @UsedByGodot fun frameNumber(token: Int): Int = synchronized(lock) {
        // Counts only for the newest token that is also the active one: after play returns 5 and
        // stop returns 6, frameNumber(5) is 0.
        if (token == tokenCounter.get() && token == activeToken) frameCount.get() else 0
    }

    override fun onGLDrawFrame(gl: GL10) {
        synchronized(lock) {
            // compareAndSet consumes one pending frame per draw, so a draw with no new frame skips
            // updateTexImage.
            if (surfaceTexture == null || !frameReady.compareAndSet(true, false)) return
            try {
                surfaceTexture!!.updateTexImage(); surfaceTexture!!.getTransformMatrix(textureMatrix)
                // The JSON and the version change only when the matrix does, so callers can
                // compare transformVersion instead of parsing transform() again.
                if (!Arrays.equals(textureMatrix, lastMatrix)) {
                    System.arraycopy(textureMatrix, 0, lastMatrix, 0, textureMatrix.size)
                    transformJson = textureMatrix.joinToString(separator = ",", prefix = "[", postfix = "]")
                    matrixVersion++
                }
                // Only the draw that brings the count to 1 posts this task.
                if (frameCount.incrementAndGet() == 1) postToMain(VideoActionTask(activeToken, this, 0))
            } catch (e: RuntimeException) {
                // The token is read inside the lock, so the error is tied to the clip that was
                // active when the frame failed.
                val token = activeToken
                Log.w("GameVideo", "Cannot play short clip", e)
                postToMain(VideoActionTask(token, this, 2))
            }
        }
    }

}
