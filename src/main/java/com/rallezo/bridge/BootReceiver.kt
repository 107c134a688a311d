/*
 * On each broadcast, checks the package manager's state for this receiver and switches it to
 * disabled, so later broadcasts no longer reach it.
 */
package com.rallezo.bridge

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Turns itself off when it fires while explicitly enabled. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences("boot_launch", Context.MODE_PRIVATE)
        val component = ComponentName(context, BootReceiver::class.java)
        val pm = context.packageManager
        // The default state declared in the manifest does not count as ENABLED here, so it is left
        // untouched.
        if (pm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }
}
