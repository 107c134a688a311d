package app.library

import java.io.File
import java.io.InputStream

internal class FileInputReader(private val file: File) : InputFile() {
    var input: InputStream? = null
    private val source = FileTask(file, 3)
}
