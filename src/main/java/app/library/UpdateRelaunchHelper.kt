/*
 * Checks the install-package permission and finishes an install session. On a failed result it
 * deletes the relaunch marker file, but only when the file names this session. It then always
 * clears the stored active session and hands the result to any callback registered for that
 * session.
 */
package app.library

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object UpdateRelaunchHelper {
    /**
     * Callbacks are keyed by install session id. Each runs at most once, because finishRelaunch
     * removes it before invoking it.
     */
    val pendingCallbacks = ConcurrentHashMap<Int, (InstallResult) -> Unit>()

    fun hasInstallPermission(context: Context): Boolean {
        val requiredPermissions = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS,
        ).requestedPermissions ?: emptyArray()
        // The permission must be both requested by the package and granted at runtime.
        return "android.permission.INSTALL_PACKAGES" in requiredPermissions &&
            context.checkSelfPermission("android.permission.INSTALL_PACKAGES") ==
                PackageManager.PERMISSION_GRANTED
    }

    fun finishRelaunch(context: Context, sessionId: Int, result: InstallResult) {
        if (result != InstallResult.SUCCESS) {
            val marker = File(context.noBackupFilesDir, "app-update-relaunch")
            // The marker is deleted only when its text equals the session id, for example "42" for
            // session 42.
            if (marker.isFile && marker.readText(Charsets.UTF_8) == sessionId.toString()) marker.delete()
        }
        context.getSharedPreferences("app-install-session", Context.MODE_PRIVATE)
            .edit().remove("active").apply()
        pendingCallbacks.remove(sessionId)?.invoke(result)
    }
}
