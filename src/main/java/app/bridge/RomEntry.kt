package app.bridge

/**
 * One row of a folder listing for browse(): [kind] is "folder", "zip" or "file"; [count] is -1 for
 * folders and storage roots, 0 for files; [mounted] is false for a storage root that cannot be read.
 */
data class RomEntry(val count: Int, val name: String, val path: String, val kind: String, val mounted: Boolean)
