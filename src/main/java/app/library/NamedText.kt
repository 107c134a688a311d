package app.library

/** 带原因说明的中英文名称。 */
data class NamedText(val nameZh: String, val nameEn: String, val reason: String)
