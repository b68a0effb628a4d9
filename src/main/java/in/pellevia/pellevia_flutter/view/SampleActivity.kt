/*
 * Shows album page images in a curl view. onCreate parses an ImageDataModel from the "key" JSON
 * extra, groups image paths by page number into two-slot lists in pagePaths, decodes each
 * non-empty path into bitmapCache, then sets the curl view's aspect ratio. Views looked up by id
 * are kept in cachedViews by findCachedView. Images are read from the app_flutter folder of the
 * app data directory, and a blank 10x10 bitmap is used for any file that does not exist.
 */
package `in`.pellevia.pellevia_flutter.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import app.attrs.ViewIds
import app.database.DbHelper
import model.ImageDataModel
import `in`.pellevia.app.focuzzonedigitalmedia.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File

class SampleActivity : AppCompatActivity() {
    private var pageCount: Int = 0
    val cachedViews = mutableMapOf<Int, View>()
    private val pagePaths: LinkedHashMap<Int, ArrayList<String>> =
        LinkedHashMap<Int, ArrayList<String>>()
    private val bitmapCache: LinkedHashMap<String, Bitmap> = LinkedHashMap<String, Bitmap>()
    private var lastKey = "0"

    /**
     * A screen wider than tall gets width:height; a square or portrait screen gets the ratio
     * swapped. The layout params object is changed in place.
     */
    private fun applyAspectRatio(width: Int, height: Int) {
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        if (screenWidth > screenHeight) {
            val params = (findCachedView(ViewIds.sampleCurlView) as CurlView).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$width:$height"
        } else {
            val params = (findCachedView(ViewIds.sampleCurlView) as CurlView).layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "$height:$width"
        }
    }


    /**
     * fileName is appended to the data directory path, so item paths are treated as relative to
     * app_flutter.
     */
    private fun loadBitmap(fileName: String): Bitmap {
        val path = applicationContext.applicationInfo.dataDir + "/app_flutter/" + fileName
        val imgFile = File(path)
        return if (imgFile.exists()) {
            Log.e("image file", "image file exists")
            BitmapFactory.decodeFile(imgFile.absolutePath)
        } else {
            Log.e("image file","image file not exists")
            createPlaceholderBitmap()
        }
    }

    /**
     * For example, "pages/3a.jpg" gives "3a".
     */
    private fun fileBaseName(path: String): String =  File(path).nameWithoutExtension

    private fun createPlaceholderBitmap(): Bitmap {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    /**
     * Only successful lookups are stored, so an id that findViewById cannot find is looked up
     * again on every call.
     */
    fun findCachedView(id: Int): View? {
        var view = cachedViews[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                cachedViews[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sample)
        // The whole image list arrives as one JSON string; a missing extras bundle throws here.
        val imagesJson: String? = intent!!.extras!!.getString("key")

        // Fails fast when no album id was passed
        intent!!.extras!!.getString("albumId")!!

        val pictures: ImageDataModel = Gson().fromJson<ImageDataModel>(
            imagesJson,
            ImageDataModel::class.java
        )

        for (item in pictures.images) {

            val baseName = fileBaseName(item.path)

            // Slot 0 holds the "a" image of a page, slot 1 the other one
            if (pagePaths.keys.contains(item.page)) {
                // Any "a" anywhere in the base name selects slot 0, so "3a" and "cat" both land
                // there. A later image for an occupied slot overwrites the earlier one.
                if (baseName.contains("a")) {
                    pagePaths[item.page]!!.set(0, item.path)
                } else {
                    pagePaths[item.page]!!.set(1, item.path)
                }
            } else {
                // Each new page list starts with exactly two entries, one of them an empty string,
                // so the set(0) and set(1) calls above always have an index to write to.
                val arrayList = ArrayList<String>()
                if (baseName.contains("a")) {
                    arrayList.add(0, item.path)
                    arrayList.add(1, "")
                } else {
                    arrayList.add(0, "")
                    arrayList.add(1, item.path)
                }

                pagePaths[item.page] = arrayList
            }
        }

        Log.e("map",Gson().toJson(pagePaths))

        // This is the number of distinct page numbers, not the number of images.
        pageCount = pagePaths.size

        // Pages are visited in first-seen order because pagePaths is a LinkedHashMap. Empty slots
        // are skipped, and bitmaps are keyed by their path.
        for (map in pagePaths) {
            for (path in map.value) {
                if (path == "") continue
                bitmapCache[path] = loadBitmap(path)
            }
        }

        // With 36 and 12, a landscape screen gets "36:12" and a portrait screen gets "12:36".
        applyAspectRatio(36, 12)

        DbHelper.getOrCreate(this)
    }
}
