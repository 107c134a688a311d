/*
 * Runs one maintenance job on a CacheHolder, chosen by kind, and returns Unit or the result of
 * recoverRetired. The last job adds up a cached byte total from the loaded state. It writes that
 * total only while no version is recorded and the manifest stamp is unchanged.
 */
package app.library

import java.io.File

// 按 kind 执行：0 清空缓存目录与状态，1 调用 recoverRetired，其余在无版本记录时补写缓存字节总数
internal class CacheTask(val cache: CacheHolder, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
        cache.packDir().deleteRecursively()
        cache.incomingDir().deleteRecursively()
        cache.retiredDir().deleteRecursively()
        cache.releaseFile().delete()
        cache.bytesFile().delete()
        cache.pendingText = null
        cache.cachedState = null
                Unit
            }
            1 -> cache.recoverRetired()
            else -> {
        val bytesFile = cache.bytesFile()
        if (cache.readVersion() == null) {
            // An empty bytes file is removed so that createNewFile below can write a fresh total.
            if (bytesFile.isFile && bytesFile.length() == 0L) bytesFile.delete()
            val before = cache.manifestStamp()
            if (before != null) {
                val state = cache.loadState()
                if (state.status is Ready) {
                    var bytes = File(cache.packDir(), "manifest.json").takeIf(File::isFile)?.length() ?: 0L
                    // Each path counts once: a 200-byte manifest plus one 1000-byte file listed
                    // twice totals 1200.
                    val visited = HashSet<String>()
                    state.files.values.forEach { items ->
                        items.values.forEach { item ->
                            if (visited.add(item.path) && item.isFile) bytes += item.length()
                        }
                    }
                    if (cache.manifestStamp() == before && cache.readVersion() == null) {
                        cache.filesDirectory.mkdirs()
                        // createNewFile fails when the file already exists, so a total written in
                        // the meantime is kept.
                        if (bytesFile.createNewFile()) bytesFile.writeText(bytes.toString())
                    }
                }
            }
        }
                Unit
            }
        }
    }
}
