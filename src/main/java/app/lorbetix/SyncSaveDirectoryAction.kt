/*
 * Exposes EmuHelpers.fsyncDirectory as a (File) -> Unit function value.
 */
package app.lorbetix

import java.io.File

/** 以函数形式调用 [EmuHelpers.syncSaveDirectory]。 */
object SyncSaveDirectoryAction : (File) -> Unit {
    override fun invoke(dir: File) {
        EmuHelpers.fsyncDirectory(dir)
    }
}
