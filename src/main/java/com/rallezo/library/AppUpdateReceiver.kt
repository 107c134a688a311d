/*
 * After the app's own package is replaced, reopens its launch activity with an "updated" extra,
 * but only when a relaunch marker file exists in noBackupFilesDir. The marker is deleted only
 * after startActivity succeeds, so a failed launch leaves it for the next broadcast.
 */
package com.rallezo.library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

class AppUpdateReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val marker = File(context.noBackupFilesDir, "app-update-relaunch")
        if (!marker.isFile) return
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launch.putExtra("com.rallezo.updated", true)
        try {
            context.startActivity(launch)
            marker.delete()
        } catch (error: RuntimeException) {
            Log.w("PmUpdateInstall", "Could not reopen after update", error)
        }
    }
}
