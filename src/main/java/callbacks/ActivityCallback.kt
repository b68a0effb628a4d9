package callbacks

import android.graphics.Bitmap
import java.util.ArrayList

/** The album viewer's side of the thumbnail slider: a page's bitmap, and the spread picked. */
interface ActivityCallback {
    /**
     * imageType is a String here, unlike the Int page types elsewhere.
     */
    fun getImageBitmap(imageName: String, imageType: String): Bitmap?

    fun onImageSelected(position: Int, imageList: ArrayList<String>)
}
