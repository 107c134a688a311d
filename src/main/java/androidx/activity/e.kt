/*
 * Adapts a Kotlin lambda to the platform back callback, running it on each back invocation.
 */
package androidx.activity

import android.window.OnBackInvokedCallback

class e(@JvmField val a: () -> Unit) : OnBackInvokedCallback {
    override fun onBackInvoked() { a() }
}
