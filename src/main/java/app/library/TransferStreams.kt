package app.library

import java.io.InputStream
import java.io.OutputStream

/** The two streams of one transfer connection, closed together when the transfer ends. */
class TransferStreams(val input: InputStream, val output: OutputStream)
