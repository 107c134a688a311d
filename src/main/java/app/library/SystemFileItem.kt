package app.library

/**
 * 系统文件条目。
 */
 data class SystemFileItem(
    /** 文件 key。 */
    val key: String,
    val required: Boolean,
    /** 大小，可为空。 */
    val size: Long?,
    val algorithm: String,
    /** 多摘要。 */
    val digests: List<String>,
    /** 区域标签。 */
    val region: String,
    /** 用途。 */
    val purpose: String,
    /** 目标文件名。 */
    val targetName: String,
    /** 来源。 */
    val source: String,
    /** 别名。 */
    val aliases: Map<String, String>,
)
