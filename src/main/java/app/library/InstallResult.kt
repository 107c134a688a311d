package app.library

/** Outcome of an app-update install session (PackageInstaller status, as the receiver maps it). */
enum class InstallResult {
    PENDING_USER_ACTION,
    SUCCESS,
    CANCELLED,
    FAILED,
}
