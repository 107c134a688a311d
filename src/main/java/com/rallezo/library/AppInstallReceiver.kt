/*
 * Handles PackageInstaller status broadcasts for a single install session and maps each status to
 * an InstallResult. It reads the active session id from the "app-install-session" preferences and
 * ignores broadcasts for any other session. Success, user abort and other failures all end in
 * UpdateRelaunchHelper.finishRelaunch. A pending-user-action status instead opens the installer's
 * confirmation screen and notifies that session's registered callback.
 */
package com.rallezo.library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import app.library.InstallResult
import app.library.UpdateRelaunchHelper

class AppInstallReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        val callbacks = UpdateRelaunchHelper.pendingCallbacks
        val sessionId = intent.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            PackageInstaller.SessionInfo.INVALID_ID
        )
        val activeSession = context.getSharedPreferences("app-install-session", Context.MODE_PRIVATE)
            .getInt("active", -1)
        // A missing session extra becomes INVALID_ID, which is negative, and a missing preference
        // becomes -1. The negative check rejects both, so two missing values never count as a
        // match.
        if (sessionId < 0 || sessionId != activeSession) return
        // A missing status is read as STATUS_FAILURE, so it falls to the else branch and reports
        // FAILED.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        Log.i("PmUpdateInstall", "session=$sessionId status=$status")
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> UpdateRelaunchHelper.finishRelaunch(
                context,
                sessionId,
                InstallResult.SUCCESS
            )
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val installIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                try {
                    // NEW_TASK is needed because a receiver's context is not an Activity. The
                    // callback runs only after startActivity returns, so it hears nothing if the
                    // launch throws.
                    context.startActivity(installIntent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    callbacks[sessionId]?.invoke(InstallResult.PENDING_USER_ACTION)
                } catch (error: Exception) {
                    // If the confirmation screen cannot be shown, including a missing EXTRA_INTENT
                    // that throws at !!, the session is abandoned on a best-effort basis and the
                    // relaunch ends as FAILED.
                    try {
                        context.packageManager.packageInstaller.abandonSession(sessionId)
                    } catch (_: Exception) {
                    }
                    UpdateRelaunchHelper.finishRelaunch(context, sessionId, InstallResult.FAILED)
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateRelaunchHelper.finishRelaunch(
                context,
                sessionId,
                InstallResult.CANCELLED
            )
            else -> UpdateRelaunchHelper.finishRelaunch(context, sessionId, InstallResult.FAILED)
        }
    }
}
