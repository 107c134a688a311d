package support

import android.window.SplashScreen
import android.window.SplashScreenView
import app.bridge.SplashHandle

/**
 * Keeps the system splash view in the startup cover when its exit starts, so the cover stays up
 * until the UI reports startup_cover_ready; if that came first, the view goes at once.
 */
class SplashExitHandler(private val cover: SplashHandle) : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(view: SplashScreenView) {
        cover.view = view
        cover.exitStarted = true
        if (cover.shown) cover.removeSplash()
    }
}
