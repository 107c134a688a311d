package app.library

import java.io.Closeable
import java.io.InputStream

import okhttp3.Response

/**
 * One HTTP response whose body we will stream. Wraps okhttp.
 */
class DownloadResponse(
    val response: Response,
) : Closeable {
    val statusCode: Int = response.code
    val code: Int get() = statusCode
    val httpResponse: Response get() = response
    /**
     * Throws NullPointerException during construction if the response has no body.
     */
    val bodyStream: InputStream = response.body!!.source().inputStream()
    /**
     * Closing the response also releases the body stream.
     */
    override fun close() {
        response.close()
    }
}
