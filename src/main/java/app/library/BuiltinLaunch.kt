/*
 * Packs one emulator launch into an explicit intent for the activity named below: the data class
 * holds the session's parameters, and buildIntent copies them into extras, taking both composed
 * and global values from ComposedSettings. Required values are always written, while optional
 * strings are added only when present, so the receiver must handle their absence. The intent is
 * built fresh on each call and carries no state between calls.
 */
package app.library

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.Locale

/**
 * The launch parameters for EmuActivity, packed into an intent by [buildIntent].
 * Optional fields that are null or blank are not put on the intent.
 */
data class BuiltinLaunch(
    val sessionId: String,
    val romUri: String,
    val saveDir: File,
    val saveBase: String,
    val romFileId: Long,
    val settings: ComposedSettings,
    val startFresh: Boolean,
    val cheatsPath: String?,
    val customCheatsPath: String?,
    val language: String?,
    val displayName: String?,
    val fileName: String?,
    val splashPath: String?,
    val uiSound: Boolean,
    val romFolder: String?,
    val accent: String?,
    val backupSource: String?,
    val backupAfterSequence: Long,
    val systemDirectory: String?,
) {
    /** The session id under the launcher protocol's name. */
    val id: String get() = sessionId

    /**
     * The intent is made in one apply block; only the ROM URI, save location, session id and
     * settings are always set, and everything after the accent step depends on its field.
     */
    fun buildIntent(packageName: String): Intent {
        val intent = Intent().apply {
            component = ComponentName(packageName, "com.rallezo.emu.EmuActivity")
            data = Uri.parse(romUri)
            // The grant lets the launched activity read the content URI held in data, which it may
            // not otherwise have access to.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Sending the absolute path means the receiver gets the full location, independent of
            // how saveDir was built.
            putExtra("save_dir", saveDir.absolutePath)
            putExtra("save_base", saveBase)
            putExtra("session_id", sessionId)
            // The backup sequence is only sent together with a backup source.
            if (backupSource != null) {
                putExtra("backup_source", backupSource)
                putExtra("backup_after_sequence", backupAfterSequence)
            }
            // The setting_* extras carry the composed values for this launch; solar level, motion
            // source and RTC offset have no global_* counterpart below.
            putExtra("setting_picture", settings.picture)
            putExtra("setting_frame_blend", settings.frameBlend)
            putExtra("setting_run_ahead", settings.runAhead)
            putExtra("setting_color", settings.color)
            putExtra("setting_scale", settings.scale)
            putExtra("setting_overlay", settings.overlay)
            putExtra("setting_select_release", settings.selectRelease)
            putExtra("setting_turbo", settings.turbo)
            putExtra("setting_fast_forward", settings.fastForward)
            putExtra("setting_rewind", settings.rewind)
            putExtra("setting_fps", settings.fps)
            putExtra("setting_fps_position", settings.fpsPosition)
            putExtra("setting_solar_level", settings.solarLevel)
            putExtra("setting_motion_source", settings.motionSource)
            putExtra("setting_rtc_offset", settings.rtcOffset)
            putExtra("setting_keymap", settings.keymap)
            putExtra("setting_rumble", settings.rumble)
            putExtra("setting_motion_sensitivity", settings.motionSensitivity)
            // The global_* extras repeat the global values so the receiver has both each composed
            // value and its global baseline.
            putExtra("global_picture", settings.globalPicture)
            putExtra("global_frame_blend", settings.globalFrameBlend)
            putExtra("global_run_ahead", settings.globalRunAhead)
            putExtra("global_color", settings.globalColor)
            putExtra("global_scale", settings.globalScale)
            putExtra("global_overlay", settings.globalOverlay)
            putExtra("global_select_release", settings.globalSelectRelease)
            putExtra("global_turbo", settings.globalTurbo)
            putExtra("global_fast_forward", settings.globalFastForward)
            putExtra("global_rewind", settings.globalRewind)
            putExtra("global_fps", settings.globalFps)
            putExtra("global_fps_position", settings.globalFpsPosition)
            putExtra("global_keymap", settings.globalKeymap)
            putExtra("global_rumble", settings.globalRumble)
            putExtra("global_motion_sensitivity", settings.globalMotionSensitivity)
            // Omitted when no keys are overridden.
            if (settings.overridden.isNotEmpty()) {
                // Keys are joined with commas and no spaces, so two entries a and b become "a,b".
                putExtra("overrides", settings.overridden.joinToString(","))
            }
            // Only a six-digit hex accent is forwarded, lowercased.
            val accent = accent?.trim().orEmpty()
                .takeIf { it.length == 6 && it.all { char -> char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F' } }
                ?.lowercase(Locale.ROOT)
            // Worked cases: " 1A2b3C " trims to six hex chars and is sent as "1a2b3c"; "#1a2b3c"
            // has seven chars and is dropped; null becomes "" and is dropped.
            if (accent != null) putExtra("accent", accent)
            if (startFresh) {
                putExtra("start_fresh", true)
            }
            if (!cheatsPath.isNullOrBlank()) {
                putExtra("cheats_path", cheatsPath)
            }
            if (!customCheatsPath.isNullOrBlank()) {
                putExtra("custom_cheats_path", customCheatsPath)
            }
            // Unlike the other optional strings, this one is only null-checked, so an empty or
            // blank folder is still sent.
            if (romFolder != null) {
                putExtra("rom_folder", romFolder)
            }
            if (!language.isNullOrBlank()) {
                putExtra("language", language)
            }
            if (!displayName.isNullOrBlank()) {
                putExtra("display_name", displayName)
            }
            if (!fileName.isNullOrBlank()) {
                putExtra("file_name", fileName)
            }
            if (!splashPath.isNullOrBlank()) {
                putExtra("splash_path", splashPath)
            }
            if (!systemDirectory.isNullOrBlank()) {
                putExtra("system_directory", systemDirectory)
            }
            // The extra appears only to turn sound off; when uiSound is true nothing is added.
            if (!uiSound) {
                putExtra("ui_sound", false)
            }
        }
        return intent
    }
}
