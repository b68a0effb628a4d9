/*
 * Pages through a list of image names in a ViewPager, showing each one in a zoomable PhotoView.
 * Each page is inflated on demand and gets an image only if a matching local file is found through
 * FileStorage; its bitmap comes from the ImageLoader passed in. The inflated view itself is the
 * key the pager keeps for the page.
 */
package app.gallery

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.photoView.PhotoView
import java.util.ArrayList
import helpers.AppLogger
import helpers.FileStorage

class ZoomImagePagerAdapter(
    mContext: Context,
    imageNames: ArrayList<String>,
    private val listener : ImageLoader
) :
    PagerAdapter() {
    private var context: Context
    private var images: ArrayList<String>
    private var inflater: LayoutInflater

    init {
        context = mContext
        images = imageNames
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    override fun getCount(): Int {
        return images.size
    }
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * The cast needs the root of pager_item to be a LinearLayout, since instantiateItem returns
     * that root as the page key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (`object` as LinearLayout).let { container.removeView(it) }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView: View = inflater.inflate(R.layout.pager_item, container, false)

        // Local file name: the part before the first "-" followed by the extension
        val fileName = images[position].substring(
            0,
            images[position].indexOf("-")
        )+images[position].substring(
            images[position].indexOf("."),
            images[position].length
        )
        // For "abc-123.jpg", the file checked is "abc.jpg", while the bitmap is still requested by
        // the full name. A null bitmap throws at the !! below.
        if(FileStorage.getFile(context,fileName).exists()){
            val inputImage=listener.getBitmap(images[position])

            val photoView = itemView.findViewById<PhotoView>(R.id.imgDisplay)
            photoView.setImageBitmap(Bitmap.createBitmap(inputImage!!))
            AppLogger.log("ImageInZoomViewDialogFragment :","File ${images[position]} exists")
        }
        else{
            AppLogger.log("ImageInZoomViewDialogFragment :","File ${images[position]} not exists")
        }



        // The page is added even when no file was found, leaving a blank view so that pages stay
        // in step with the image list.
        container.addView(itemView)
        return itemView
    }


}
