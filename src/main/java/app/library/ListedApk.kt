package app.library

/** The apk a release manifest lists, as checkUpdate weighs it. */
data class ListedApk(val apk: ReleaseApk)
