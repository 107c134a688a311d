package app.library

/** 版本引用：基础 id 与地区。 */
data class VersionRef(val baseId: Long?, val region: String?)
