package `in`.pellevia.pellevia_flutter.view.activity

import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import dc.CurlPage
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import app.database.DbHelper
import rb.ActivityCallback
import api.ApiResponseListener
import xb.ImageLoadListener
import yb.AppLogger
import yb.ImageStorage
import java.util.Arrays

/**
 * The activity drives a CurlView: ViewModeListener picks the page layout from the surface size,
 * and PageProvider fills each page's two sides from the album's image map.
 */
class CurlActivity : AppCompatActivity(), ActivityCallback, ImageLoadListener, ApiResponseListener {

    private var albumRepository : DbHelper? = null
    private var albumType: Int?= null
    private var lastIndex :Int ?= null

    private inner class ViewModeListener : CurlView.SizeChangeListener {
        override fun onSizeChanged(width: Int, height: Int) {
            // A landscape surface (width greater than height) switches to view mode 2 with a fully
            // transparent background. Portrait, including a square where width equals height, uses
            // mode 1 with a dark, mostly transparent background.
            if (width > height) {
                getCurl().setViewMode(2);
                getCurl().setBackgroundColor(0.0f, 0.0f, 0.0f, 0.0f);
            } else {
                getCurl().setViewMode(1);
                getCurl().setBackgroundColor(0.1f, 0.1f, 0.1f, 0.1f);
            }
        }

    }

    //curl page
    private inner class PageProvider : CurlView.PageInfoListener {
        override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
            // The current page is recorded before any lookup, so it is updated even when a later
            // step throws.
            setCurrentPage(index)
            val albumImagesMap: LinkedHashMap<String, ArrayList<String>> = getImageNamesByAlbum()
            val keysArray: Array<String> = albumImagesMap.keys.toTypedArray()
            AppLogger.log("CurlActivity :" , "updatePage Key Array : ${Arrays.toString(keysArray)}")
            // The page index doubles as the key position, because the LinkedHashMap keeps
            // insertion order. Each value list is read as [0] first image name, [1] second image
            // name, [2] an extra argument passed on to getBitmapFromIndex. An empty string at [0]
            // or [1] marks a missing image.
            val imageUrlList = albumImagesMap[keysArray[index]]
            AppLogger.log("CurlActivity :" , "K Value: $index  -- ${getAlbumIndex()}")

            try {
                when {
                    // getAlbumIndex() is compared as a string. Mode "0" saves the names of the
                    // following spread (index + 1), while mode "1" below saves the current or
                    // boundary spread. Any other value skips the saves entirely.
                    getAlbumIndex() == "0" -> {
                        when (index) {
                            0,1 -> {
                                // the second key may be missing; fall back to the first one
                                val nextArrayList: java.util.ArrayList<String> = try {
                                    // Throws IndexOutOfBoundsException when the map holds a single
                                    // key; the catch below then falls back to the first key's
                                    // list, so a one-entry album still stores two names.
                                    albumImagesMap[keysArray[1]]!!
                                } catch (error: IndexOutOfBoundsException) {
                                    albumImagesMap[keysArray[0]]!!
                                }
                                if(nextArrayList[0].isNotEmpty() && nextArrayList[1].isNotEmpty()){
                                    ImageStorage.saveString(getContext()!!, "image_name_first", nextArrayList[0])
                                    ImageStorage.saveString(getContext()!!, "image_name_second", nextArrayList[1])
                                }else{
                                    when{
                                        // A single present image in the next spread is paired with
                                        // the first key's second image, which is stored as
                                        // "image_name_first". When both names are empty, nothing
                                        // is saved and the earlier values stay in storage.
                                        nextArrayList[0].isNotEmpty() && nextArrayList[1].isEmpty() -> {
                                            ImageStorage.saveString(getContext()!!,"image_name_first",albumImagesMap[keysArray[0]]!![1])
                                            ImageStorage.saveString(getContext()!!,"image_name_second", nextArrayList[0])
                                        }
                                        nextArrayList[0].isEmpty() && nextArrayList[1].isNotEmpty() -> {
                                            ImageStorage.saveString(getContext()!!,"image_name_first",albumImagesMap[keysArray[0]]!![1])
                                            ImageStorage.saveString(getContext()!!,"image_name_second", nextArrayList[1])
                                        }
                                    }
                                }
                            }
                            // Kotlin checks when branches in order, so with getImageCount() of 2
                            // or 3 this value equals 0 or 1 and the 0,1 branch above wins. This
                            // branch only runs from a count of 4 upward (for example a count of 5
                            // gives index 3).
                            getImageCount() - 2 -> {
                                val lastArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[getImageCount()-1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])

                                // Each branch here re-saves over the unconditional saves above.
                                // Only the mixed cases change anything: the empty slot is filled
                                // with the first image of the first key, and a lone second image
                                // moves to "image_name_first".
                                when {
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    lastArrayList[0].isEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[1])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    else -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                }
                            }
                            else -> {
                                val nextArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[index + 1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", nextArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", nextArrayList[1])
                            }
                        }
                    }
                    getAlbumIndex() == "1" -> {
                        when (index) {
                            0 -> {
                                val firstArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[0]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", firstArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", firstArrayList[1])
                            }
                            // In mode "1" the last page is matched on getImageCount() - 1. With a
                            // count of 1 it equals 0 and the branch above wins.
                            getImageCount() - 1 -> {
                                val lastArrayList: java.util.ArrayList<String> =
                                    albumImagesMap[keysArray[getImageCount()-1]]!!
                                ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                when {
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                    lastArrayList[0].isNotEmpty() && lastArrayList[1].isEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    lastArrayList[0].isEmpty() && lastArrayList[1].isNotEmpty() -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[1])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", albumImagesMap[keysArray[0]]!![0])
                                    }
                                    else -> {
                                        ImageStorage.saveString(getContext()!!, "image_name_first", lastArrayList[0])
                                        ImageStorage.saveString(getContext()!!, "image_name_second", lastArrayList[1])
                                    }
                                }
                            }
                            else -> {
                                // For middle pages in mode "1" the current page's own list is
                                // stored. This relies on imageUrlList being non-null, because
                                // keysArray[index] already succeeded above.
                                ImageStorage.saveString(getContext()!!, "image_name_first", imageUrlList!![0])
                                ImageStorage.saveString(getContext()!!, "image_name_second", imageUrlList[1])
                            }
                        }
                    }
                }
            } catch (error: ArrayIndexOutOfBoundsException) {
                // a missing key: store the current page's own images
                ImageStorage.saveString(getContext()!!, "image_name_first", imageUrlList!![0])
                ImageStorage.saveString(getContext()!!, "image_name_second", imageUrlList[1])
            }
            AppLogger.log("CurlActivity :" , "totalAlbumPaperSize : ${getImageCount()} , k : $index")
            // The last page has no next spread. Its front (side 1) shows the page's own second
            // image, and its back (side 2) shows the first key's first image, so the album
            // visually wraps around to the cover.
            if (getImageCount() - 1 == index) {
                try {
                    // Both names must be present before drawing. Otherwise the side is painted
                    // plain grey (rgb 180,180,180) and no bitmap is decoded.
                    if (albumImagesMap[keysArray[index]]!![0] != "" && albumImagesMap[keysArray[index]]!![1] != "") {
                        AppLogger.log("CurlActivity : " ,"updatePage : if step 2 K::$index")
                        val backImage = createBlankPage(
                            width,
                            height,
                            index,
                            getBitmapFromIndex(
                                imageUrlList?.get(1)!!,
                                imageUrlList[2]
                            )
                        );
                        page.setTexture(backImage, 1);
                    } else {
                        AppLogger.log("CurlActivity : " ,"updatePage : if step 1 K::$index")
                        page.setColor(Color.rgb(180, 180, 180), 1);
                    }
                } catch (error: OutOfMemoryError) {
                    val backImage = createBlankPage(
                        width,
                        height,
                        index,
                        createBlankBitmap()
                    );
                    page.setTexture(backImage, 1);
                }
                try {
                    page.setTexture(
                        createFlippedPage(
                            width,
                            height,
                            index,
                            getBitmapFromIndex(
                                albumImagesMap[keysArray[0]]?.get(0)!!,
                                albumImagesMap[keysArray[0]]!![2]
                            )
                        ), 2
                    )
                } catch (error: OutOfMemoryError) {
                    val backImage = createFlippedPage(
                        width,
                        height,
                        index,
                        createBlankBitmap()
                    )
                    page.setTexture(backImage, 2)
                }
            } else {
                // Every non-last page reads keysArray[index + 1] for its back side. That is in
                // range because the last index took the branch above, provided getImageCount()
                // matches the number of keys.
                if (index == 0) {
                    try {
                        if (albumImagesMap[keysArray[index]]!![1] == "") {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![1]}")
                            val backImage = createBlankPage(
                                width,
                                height,
                                index,
                                getBitmapFromIndex(
                                    imageUrlList?.get(1)!!,
                                    imageUrlList[2]
                                )
                            );
                            page.setTexture(backImage, 1);
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(backImage, 1);
                    }
                    try {
                        // Page 0 greys the back when either name of the next spread is missing.
                        // Pages 1 and up instead fall back to the next spread's second image when
                        // only the first name is empty.
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            page.setColor(Color.rgb(180, 180, 180), 2);
                        } else if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            page.setColor(Color.rgb(180, 180, 180), 2);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 3 K::$index")
                            val frontImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(frontImage, 2)
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(frontImage, 2)
                    }
                } else if (index == 1) {
                    try {
                        if (albumImagesMap[keysArray[index]]!![1] == "") {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1);
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![0]}")
                            val backImage = createBlankPage(
                                width,
                                height,
                                index,
                                getBitmapFromIndex(
                                    imageUrlList?.get(1)!!,
                                    imageUrlList[2]
                                )
                            );
                            page.setTexture(backImage, 1)
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(backImage, 1);
                    }
                    try {
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            // When both names of the next spread are empty, neither a colour nor a
                            // texture is set for side 2. Whatever the CurlPage already holds for
                            // that side stays in place.
                            if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(1)}")
                                val frontImage = createFlippedPage(
                                    width, height, index, getBitmapFromIndex(
                                        albumImagesMap[keysArray[index + 1]]?.get(
                                            1
                                        )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                    )
                                )
                                page.setTexture(frontImage, 2)
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(0)}")
                            val frontImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(frontImage, 2)
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(frontImage, 2)
                    }
                } else {
                    try {
                        // Middle pages draw the front only when both names of their own spread are
                        // present. A single missing name greys the side instead of showing the
                        // other image.
                        if (albumImagesMap[keysArray[index]]!![0] != "") {
                            if (albumImagesMap[keysArray[index]]!![1] != "") {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 2 K::$index : ${imageUrlList!![0]}")
                                val backImage = createBlankPage(
                                    width,
                                    height,
                                    index,
                                    getBitmapFromIndex(
                                        imageUrlList?.get(1)!!,
                                        imageUrlList[2]
                                    )
                                );
                                page.setTexture(backImage, 1);
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                                page.setColor(Color.rgb(180, 180, 180), 1);
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1);
                        }
                    } catch (error: OutOfMemoryError) {
                        val backImage = createBlankPage(
                            width,
                            height,
                            index,
                            createBlankBitmap()
                        );
                        page.setTexture(backImage, 1);
                    }
                    try {
                        if (albumImagesMap[keysArray[index + 1]]!![0] == "") {
                            if (albumImagesMap[keysArray[index + 1]]!![1] == "") {
                            } else {
                                AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(1)}")
                                val frontImage = createFlippedPage(
                                    width, height, index, getBitmapFromIndex(
                                        albumImagesMap[keysArray[index + 1]]?.get(1)!!, albumImagesMap[keysArray[index + 1]]!![2]
                                    )
                                )
                                page.setTexture(frontImage, 2)
                            }
                        } else {
                            AppLogger.log("CurlActivity : " ,"updatePage : if else step 4 K::$index : ${albumImagesMap[keysArray[index + 1]]?.get(0)}")
                            val frontImage = createFlippedPage(
                                width, height, index, getBitmapFromIndex(
                                    albumImagesMap[keysArray[index + 1]]?.get(
                                        0
                                    )!!, albumImagesMap[keysArray[index + 1]]!![2]
                                )
                            )
                            page.setTexture(frontImage, 2)
                        }
                    } catch (error: OutOfMemoryError) {
                        val frontImage: Bitmap =
                            createFlippedPage(width, height, index, createBlankBitmap())
                        page.setTexture(frontImage, 2)
                    }
                }
            }
        }
    }
}
