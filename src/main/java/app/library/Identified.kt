package app.library

/** A scanned file that is a save, which is never read; any other file is read as a FileRef. */
sealed class Identified {
    object Save : Identified()
}

/** Battery and state saves that sit beside ROMs ("x.sav", "x.srm") are not ROM candidates. */
fun isSaveFile(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("sav", "srm")
