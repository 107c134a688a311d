package app.library

import java.io.File
import java.io.InputStream

internal class FileInputReader(private val file: File) : DataSource() {
    var input: InputStream? = null
    private val source = FileCheck(file, 3)
}
