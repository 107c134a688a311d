package app.library

import org.json.JSONObject

data class SyncRomIdentity(val base: String, val size: Long) {
  init {
    require(SaveFiles.isSha1Name(base) || SaveFiles.isSetOrMultiName(base)) { "存档基名无效" }
    require(size >= 0)
    require(!SaveFiles.isSetOrMultiName(base) || size == 0L) { "盘组或多卡身份不带 ROM 大小" }
  }

  /** The ROM size the unit is keyed by, as a snapshot request names it. */
  val version: Long get() = size

  fun manifestPath() = "$base.sync-rom.json"
  /**
   * Set or multi names are written as version 2 with content_key and size 0; other names as
   * version 1 with sha1 and size.
   */
  fun toJsonBytes(): ByteArray = JSONObject().put("version", if (SaveFiles.isSetOrMultiName(base)) 2 else 1)
    .let { if (SaveFiles.isSetOrMultiName(base)) it.put("content_key", base).put("size", 0) else it.put("sha1", base).put("size", size) }
    .toString().toByteArray(Charsets.UTF_8)
}
