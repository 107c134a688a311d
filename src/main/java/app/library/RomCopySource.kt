package app.library

/** 待复制来源。 */
data class RomCopySource(val path: String, val name: String, val member: String)
