package app.bridge

/** One storage volume of the device, as listStorageVolumes reads it from StorageManager. */
data class StorageVolumeEntry(
    val name: String,
    val path: String,
    val removable: Boolean,
    val primary: Boolean,
    val state: String,
    val mounted: Boolean,
)
