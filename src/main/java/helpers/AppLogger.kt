package helpers

import android.content.Context
import android.util.Log
import android.widget.Toast

/**
 * The app's log lines and short messages to the user, and the check that an album fits into the
 * free storage.
 */
object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun showMessage(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * True when the storage that holds the album's files has at least albumSizeMb MiB free.
     */
    fun canLoadImages(context: Context, albumSizeMb: Long): Boolean {
        // mkdirs first so usableSpace reads an existing folder; MiB round down, e.g. 1.5 GiB free
        // gives 1536.
        val freeMb = FileStorage.getStorageDir(context).apply { mkdirs() }.usableSpace / (1024 * 1024)
        log("AppLogger", "canLoadImages() album: $albumSizeMb MB :: free: $freeMb MB")
        return freeMb >= albumSizeMb
    }
}
