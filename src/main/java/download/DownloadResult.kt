package download

import java.io.Closeable

/** A file download whose bytes are written: complete() gives the file's stream, to be closed. */
class DownloadResult(private val stream: Closeable?) {
    /**
     * The stream is handed over open; whoever receives it must close it.
     */
    fun complete(): Closeable? = stream
}
