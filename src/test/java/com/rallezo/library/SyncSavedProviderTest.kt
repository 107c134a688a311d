/*
 * Checks the sync-saved provider's call methods. saved accepts only an existing direct child of
 * the cache's sync-saved folder, and recheck refuses while no WebDAV address is configured. A call
 * from any uid other than the app's own is refused with an IllegalArgumentException.
 */
package com.rallezo.library

import android.content.Context
import android.net.Uri
import android.os.Process
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SyncSavedProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://${context.packageName}.sync-saved")

    /**
     * Calls go through the content resolver, so the provider sees the calling uid that
     * ShadowBinder reports.
     */
    private fun call(method: String, arg: String?) = context.contentResolver.call(uri, method, arg, null)

    @Test fun answersTheAppsOwnUidAndRefusesAnother() {
        File(context.cacheDir, "sync-saved/saved-1").mkdirs()
        assertTrue(call("saved", "saved-1")!!.getBoolean("accepted"))
        // Without a WebDAV address there is nothing to recheck.
        assertFalse(call("recheck", null)!!.getBoolean("accepted"))
        // Only a direct, existing child of sync-saved is named.
        assertThrows(IllegalArgumentException::class.java) { call("saved", "../saved-1") }
        assertThrows(IllegalArgumentException::class.java) { call("saved", "saved-2") }

        // Any uid but the app's own is refused, even for recheck, which takes no argument.
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        val refused = assertThrows(IllegalArgumentException::class.java) { call("recheck", null) }
        assertEquals("saved notice caller differs", refused.message)
    }
}
