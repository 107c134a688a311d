/*
 * A function reference whose invoke runs one of several zero-argument actions, chosen by opcode,
 * on the receiver given at construction. Each branch casts the receiver to the type that opcode
 * expects, so a receiver of another type throws ClassCastException. Branches that end in Unit
 * discard the call's result, and the others return it. Opcode 15 fetches or creates an AES key in
 * the Android keystore, and the fallback branch deletes that key. Both hold the monitor of the
 * same KeystoreLock receiver, so a creation and a deletion through one lock object cannot
 * interleave.
 */
package app.bridge

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.cheats.SaveSlotPresenter
import app.library.CoverGlyph
import app.library.KeystoreLock
import com.rallezo.emu.EmuActivity
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.jvm.internal.FunctionReferenceImpl
import app.bridge.DispatchFunction2 as CallbackAdapter
import app.library.TransferTask as DownloadTask

class OperationFunction0(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val opcode: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    /**
     * Any opcode not listed, including values above 15 or below 0, reaches the else branch and
     * deletes the keystore entry.
     */
    override fun invoke(): Any? = when (opcode) {
        0 -> {
            (receiver as AsyncCheck).runCheck()
            Unit
        }
        1 -> {
            (receiver as AsyncCheck).runCheck()
            Unit
        }
        2 -> {
            (receiver as FolderSession).snapshot()
        }
        3 -> {
            (receiver as FolderSession).snapshot()
        }
        4 -> {
            (receiver as FolderSession).snapshot()
        }
        5 -> {
            (receiver as DownloadTask).toJson()
            Unit
        }
        6 -> {
            (receiver as DownloadTask).toJson()
            Unit
        }
        7 -> {
            (receiver as DownloadTask).toJson()
            Unit
        }
        8 -> {
            // The receiver is ignored here, and on recent Android versions this call throws
            // SecurityException unless the app holds the required phone-state permission.
            Build.getSerial()
        }
        9 -> {
            (receiver as EmuActivity).releasePlayInput()
            Unit
        }
        10 -> {
            (receiver as EmuActivity).startBackupRetention()
        }
        11 -> {
            val pres = receiver as SaveSlotPresenter
            val host = pres.ui.host
            // The adapter built with code 8 wraps the presenter and is the callback that receives
            // saveSlot's Boolean outcome.
            val callback = CallbackAdapter(8, pres)
            host.saveSlot(pres.kind, callback as (Boolean) -> Unit)
            Unit
        }
        12 -> {
            (receiver as CoverGlyph).saveSession()
        }
        13 -> {
            (receiver as CoverGlyph).cancelPending()
        }
        14 -> {
            (receiver as AtomicBoolean).get()
        }
        15 -> {
            val lock = receiver as KeystoreLock
            synchronized(lock) {
                // The AndroidKeyStore must be loaded, with a null parameter, before getKey can be
                // called.
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                (ks.getKey("pocket-museum-webdav", null) as? SecretKey)
                    ?: KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
                        // The key is generated only when no SecretKey exists under the alias, and
                        // it can be used for both encryption and decryption in GCM mode with no
                        // padding.
                        init(
                            KeyGenParameterSpec.Builder(
                                "pocket-museum-webdav",
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                             .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                             .build(),
                        )
                        // generateKey stores the key under the alias and returns it, so a later
                        // call with opcode 15 finds it through getKey.
                        generateKey()
                    }
            }
        }
        else -> {
            val lock = receiver as KeystoreLock
            synchronized(lock) {
                KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                    deleteEntry("pocket-museum-webdav")
                }
            }
            Unit
        }
    }
}
