package listeners

import android.graphics.Bitmap

/** Told of each image that has been downloaded, with its url and its page status. */
interface ImageLoadListener {
    /**
     * ImageLoadCallback calls this on the main thread; status is the request's imageType.
     */
    fun onImageDownloaded(imageUrl: String, bitmap: Bitmap, status: Int)
}
