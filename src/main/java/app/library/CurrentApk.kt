package app.library

/** 更新检查结果：携带 apk 信息。 */
 data class CurrentApk(val apk: ReleaseApk) : UpdateCheck
