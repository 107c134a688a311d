package app.library

// 归档侧字段：包名、版本号与签名证书 SHA-256 指纹。
data class ArchiveFacts(
    val packageName: String,
    val versionCode: Long,
    val certificateSha256: String,
)
