package app.library

import java.io.File
import java.io.InputStream

internal class FileInputReader(val file: File) : DataSource() {
    var stream: InputStream? = null
    private val source = FileCheck(file, 3)

    fun openStream(): InputStream = source() as InputStream
}
