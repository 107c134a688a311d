/*
 * Checks that AppInstallReceiver acts only on the install session recorded as active. The test
 * seeds the "active" preference with 7, a relaunch marker file holding "7" and a pending callback
 * for 7, then sends two PackageInstaller result intents. The first, for session 8, must leave all
 * of that untouched; the second, an aborted session 7, must report CANCELLED once and clear the
 * marker, the preference and the callback.
 */
package com.rallezo.library

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import app.library.InstallResult
import app.library.UpdateRelaunchHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInstallReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun result(session: Int, status: Int) = Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test
    fun onlyTheActiveSessionFinishesTheRelaunch() {
        val prefs = context.getSharedPreferences("app-install-session", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the receiver reads 7 as soon as it runs.
        prefs.edit().putInt("active", 7).commit()
        val marker = File(context.noBackupFilesDir, "app-update-relaunch").apply { writeText("7") }
        val seen = ArrayList<InstallResult>()
        UpdateRelaunchHelper.pendingCallbacks[7] = { seen += it }

        // A result for another session is ignored.
        AppInstallReceiver().onReceive(context, result(8, PackageInstaller.STATUS_FAILURE))
        assertTrue(marker.isFile)
        // A default of -1 shows whether the key is still present; removal is checked the same way
        // below.
        assertEquals(7, prefs.getInt("active", -1))

        // A user abort of the active session reports CANCELLED, drops its marker and the flag.
        AppInstallReceiver().onReceive(context, result(7, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals(listOf(InstallResult.CANCELLED), seen)
        assertFalse(marker.exists())
        assertEquals(-1, prefs.getInt("active", -1))
        assertNull(UpdateRelaunchHelper.pendingCallbacks[7])
    }
}
