package app.bridge

import android.icu.text.Transliterator

/** Latin readings of Han titles, for search and sorting. */
object Romanizer {
    private val toLatin: Transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower") }

    /**
     * The readings of [name], separated by spaces; ICU gives one reading per name, its syllables
     * run together (for example "zhongguo").
     */
    fun readings(name: String): String = toLatin.transliterate(name).filter { it.isLetterOrDigit() }
}
