package engine

import app.library.CoreOptions

/**
 * The stored names of the emulator options that cloud sync carries (CoreOptions' option keys, not
 * the device-bound ones such as solar level or clock offset); a change to one of them tells the
 * running sync that settings changed.
 */
object LiveSettings {
    val keys: Set<String> by lazy { CoreOptions.optionKeys.mapNotNull { CoreOptions.displayNameOf(it) }.toSet() }
}
