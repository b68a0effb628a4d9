package app.gallery

import android.graphics.Bitmap

/** Gives the bitmap shown under a page's name (as "name-a.jpg"). */
fun interface ImageLoader {
    /**
     * Null stands for no bitmap under that name.
     */
    fun getBitmap(name: String): Bitmap?
}
