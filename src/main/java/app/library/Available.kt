/*
 * Carries a release APK as the update-check result that holds one.
 */
package app.library

data class Available(val apk: ReleaseApk) : UpdateCheck
