/*
 * Describes a finished export's count, path and bytes, with optional copy progress.
 */
package app.bridge

import app.bridge.AppHelpers.quoteJson

data class Result(
    val count: Int,
    val path: String,
    val bytes: Long,
    val copied: Int?,
    val total: Int,
    val cancelled: Boolean,
    val publish: Function1<Any?, Any?>,
) {
    /**
     * Copied, total and cancelled appear only when copied is non-null; publish is never
     * serialised.
     */
    fun toJson() = "{\"ok\":true,\"count\":$count,\"path\":${quoteJson(path)},\"bytes\":$bytes" +
        copied?.let { ",\"copied\":$it,\"total\":$total,\"cancelled\":$cancelled" }.orEmpty() +
        "}"
}
