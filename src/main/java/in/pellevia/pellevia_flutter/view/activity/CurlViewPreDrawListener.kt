/*
 * Waits for the curl view's first pre-draw pass, when its measured size is known. It then
 * unregisters itself and shows a ZoomImageDialogFragment whose arguments carry that width and
 * height and a typeOfScreen of 1. Returning true lets the pending draw go ahead.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Bundle
import android.view.ViewTreeObserver
import app.attrs.ViewIds
import dialog.ZoomImageDialogFragment
import helpers.AppLogger

class CurlViewPreDrawListener internal constructor(private val activity: CurlActivity) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Remove this listener so it runs only once
        activity.findCachedView(ViewIds.curlView)!!.getViewTreeObserver().removeOnPreDrawListener(this)
        // The size is read after the layout pass that precedes this pre-draw, so it reflects the
        // view's laid-out dimensions.
        val height = activity.findCachedView(ViewIds.curlView)!!.getMeasuredHeight()
        val width = activity.findCachedView(ViewIds.curlView)!!.getMeasuredWidth()
        AppLogger.log(
            "ViewEventAlbumsAdapter :",
            "inside bind onGlobalLayout $width : $height"
        )
        val dialogFragment = ZoomImageDialogFragment()
        val data = Bundle()
        data.putInt("width", width)
        data.putInt("height", height)
        data.putInt("typeOfScreen", 1)
        dialogFragment.arguments = data
        val fm = activity.getSupportFragmentManager()
        dialogFragment.show(fm, "image")
        return true
    }
}
