package app.library

/** How UpdateTask.install proceeds: start the installer, refuse, or ask for the permission first. */
enum class InstallAccept {
    START_INSTALLER,
    REJECT,
    REQUEST_PERMISSION,
}
