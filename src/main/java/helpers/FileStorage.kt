package helpers

import android.content.Context
import java.io.File

/**
 * Where the app keeps its files: the Flutter side's documents folder (app_flutter in the app's
 * data directory), which holds the album's pages, music and logo.
 */
object FileStorage {
    /** The setting that holds the passphrase of the stored page files. */
    const val PASSPHRASE_SETTING = "pellevia.files.passphrase"

    /**
     * Built on dataDir, not filesDir, so the path lands in app_flutter next to the Flutter side's
     * files.
     */
    fun getStorageDir(context: Context): File = File(context.applicationInfo.dataDir, "app_flutter")

    fun getFile(context: Context, name: String): File = File(getStorageDir(context), name)

    fun saveFile(context: Context, name: String, data: ByteArray) {
        val file = getFile(context, name)
        // Missing parent folders are made for names that hold a path, e.g. "music/a.mp3".
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    /** The folder of the downloaded pages, which the viewer reads back: the same as getFile's. */
    fun cacheDirectoryFor(context: Context): File = getStorageDir(context)

    fun cacheFile(context: Context, name: String): File = File(cacheDirectoryFor(context), name)

    /** The stored page files are encrypted when a passphrase is set for them. */
    fun isEncrypted(): Boolean = passphrase() != null

    /**
     * An unset setting gives null, so the files count as unencrypted.
     */
    fun passphrase(): String? = System.getProperty(PASSPHRASE_SETTING)
}
