package app.library

/**
 * 远端发布 manifest（manifest_version 2）：每个 artifact 记录文件名、URL、大小与 SHA-256，
 * URL 必须是 `channel/releases/release_tag/文件名`；同一个更新计划内的
 * APK/pack artifact 文件名必须互不相同。
 */
