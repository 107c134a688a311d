/*
 * Acts as a three-argument function whose kind selects one of three jobs on an untyped target.
 * Kind 0 wraps a callback and three values into a GameMap for a CallbackDispatcher. Kind 1
 * rebuilds and validates a staged pack file under a PackDownloader lock. Any other kind applies an
 * NSD discovery change to a LanSyncSession's peer registry and publishes the result. Arguments are
 * cast by position, so callers must pass the types each kind expects.
 */
package app.bridge

import app.library.ExpectedFullPack
import app.library.FileNames
import app.library.LanSyncSession
import app.library.LibrarySession
import app.library.ReleaseDelta
import app.library.StringError
import java.io.File
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref.ObjectRef

internal class DispatchFunction(
    val target: Any?,
    val kind: Int,
    val extra: Any?,
) : (Any?, Any?, Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(firstArg: Any?, secondArg: Any?, thirdArg: Any?): Any? {
        if (kind == 0) {
            val levelValue = firstArg as Int
            val era = secondArg as Int
            val deltaMs = thirdArg as Long
            val event = GameMap(
                extra as Function3<Int, Int, Long, Unit>,
                levelValue,
                era,
                deltaMs,
            )
            val onAction = target as CallbackDispatcher
            onAction.invoke(event)
            return Unit
        }
        if (kind == 1) {
            val name = extra as String
            val file = firstArg as File
            val expectedPack = secondArg as ExpectedFullPack
            val delta = thirdArg as ReleaseDelta
            return synchronized((target as PackDownloader).lock) {
                // These returns leave invoke with a StringError from inside the inline
                // synchronized block. A busy downloader or a missing session aborts before any
                // file is written.
                if (target.busyCheck.invoke() == true) return StringError("正在更新")
                val db = target.gameSource.invoke() as LibrarySession? ?: return StringError("游戏库还没准备好")
                // The catalog is rebuilt from the session's catalog file, and every other name
                // from its tempDir.
                val previousFile = if (name == "catalog") {
                    db.catalogFile
                } else {
                    db.tempDir ?: return StringError("游戏库还没准备好")
                }
                // The rebuilt file sits beside the input, so /data/pack.bin gives
                // /data/pack.bin.rebuilt. It is deleted whether validation passes or throws, and
                // validateStaged's result is what invoke returns.
                val targetFile = File(file.path + ".rebuilt")
                try {
                    FileNames.rebuild(name, file, previousFile, targetFile, expectedPack, delta)
                    target.validateStaged(db, name, targetFile, expectedPack)
                } finally {
                    targetFile.delete()
                }
            }
        }

        val channelId = firstArg as String
        val address = secondArg as InetSocketAddress?
        val protocolVersion = thirdArg as String?
        val currentRef = extra as ObjectRef<*>

        synchronized((target as LanSyncSession).lock) {
            if (target.closed || target.activeSession != null) return Unit
            val current = currentRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property current has not been initialized")
            // Events from any registration other than the current one are dropped without
            // publishing.
            if (target.nsdRegistration !== current) return Unit

            val listener = target.resolvePeerAddress()
            // A null address means the service was lost. The entry is hidden from NSD and removed
            // unless a greeting arrived within 6000 ms: a greet 4000 ms ago keeps it, and one 7000
            // ms ago drops it.
            if (address == null) {
                val registry = target.peerRegistry
                val nowMillis = System.currentTimeMillis()
                val cached = registry.peerEntries[channelId]
                if (cached != null) {
                    cached.nsdVisible = false
                    val active = cached.lastGreetAt
                    if (active == null || nowMillis - active > 6_000L) {
                        registry.peerEntries.remove(cached.id)
                    } else {
                        target.logDebug("candidate keep source=greet reason=nsd_lost peers=${registry.toPeerInfos().size}")
                    }
                }
            } else if (listener == null) {
                target.peerRegistry.peerEntries.remove(channelId)
            } else if (
                address.hostString != target.remoteHost ||
                address.port != target.remotePort ||
                target.remoteHost.isNullOrEmpty() ||
                target.remotePort == 0
            ) {
                // The address is stored when it differs from the session's remote host or port, or
                // when no remote is set. An address equal to the current remote removes the entry
                // instead.
                target.peerRegistry.updateAddress(channelId, address, protocolVersion, listener)
            } else {
                target.peerRegistry.peerEntries.remove(channelId)
            }

            target.logDebug("candidate source=nsd peers=${target.peerRegistry.toPeerInfos().size}")
            // Reached only when no early return fired, so ignored events publish nothing.
            target.publish(target.discoveryToJson())
        }
        return Unit
    }
}
