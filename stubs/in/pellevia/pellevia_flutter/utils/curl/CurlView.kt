// Stand-in for the page-curl renderer (an OpenGL view that is not available here). It has no curl
// mesh: it keeps the page index, asks its page provider for each page it shows, draws the pages'
// textures or colours on a Canvas in one-page or two-page mode inside the margins, turns a page on
// a horizontal drag and on setCurrentIndex, and reports its size to the size observer.
package `in`.pellevia.pellevia_flutter.utils.curl

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class CurlView : View {
    // Page i is one sheet: its front is the right-hand page of spread i, its back the left-hand
    // page of spread i + 1. One-page mode shows the front of the current page; two-page mode shows
    // the back of the page before it on the left and the current page's front on the right, so a
    // turn moves one spread in both modes.
    private var viewMode = 1
    private val margins = RectF()
    private var pageProvider: PageInfoListener? = null
    private var sizeObserver: SizeChangedObserver? = null
    private var shownPages: List<Pair<Int, CurlPage>>? = null
    private var downX = 0f

    // Kept within the provider's pages, as a renderer does: an index past the last page shows the
    // last one.
    var currentIndex = 0
        @JvmName("changeCurrentIndex") set(value) {
            field = pageProvider?.let { value.coerceAtMost(it.getPageCount() - 1).coerceAtLeast(0) } ?: value
            reloadPages()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    fun setViewMode(viewMode: Int) {
        this.viewMode = viewMode
        reloadPages()
    }

    // Fractions of the view's width (left, right) and height (top, bottom).
    fun setMargins(left: Float, top: Float, right: Float, bottom: Float) {
        margins.set(left, top, right, bottom)
        reloadPages()
    }

    fun setPageProvider(pageProvider: PageInfoListener) {
        this.pageProvider = pageProvider
        reloadPages()
    }

    fun setSizeChangedObserver(observer: SizeChangedObserver) {
        sizeObserver = observer
    }

    // Nothing is held on the GPU here: the pages are dropped on pause and asked for again when
    // the view draws after resume.
    fun onPause() {
        shownPages = null
    }

    fun onResume() {
        invalidate()
    }

    private fun reloadPages() {
        shownPages = null
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeObserver?.onSizeChanged(w, h)
        reloadPages()
    }

    private fun pageRect(side: Int): RectF {
        val rect = RectF(margins.left * width, margins.top * height,
            width - margins.right * width, height - margins.bottom * height)
        if (viewMode == 2) {
            if (side == CurlPage.SIDE_BACK) rect.right = rect.centerX() else rect.left = rect.centerX()
        }
        return rect
    }

    // The current page is asked for last, after the page before it in two-page mode, and the
    // provider is told so first.
    private fun loadPages(provider: PageInfoListener): List<Pair<Int, CurlPage>> {
        val indices = if (viewMode == 2) {
            listOf(currentIndex - 1, currentIndex)
        } else {
            listOf(currentIndex)
        }
        provider.updatePageLabel("1")
        val rect = pageRect(CurlPage.SIDE_FRONT)
        return indices.filter { it in 0 until provider.getPageCount() }.map { index ->
            val page = CurlPage()
            provider.updatePage(page, rect.width().toInt(), rect.height().toInt(), index)
            Pair(index, page)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val provider = pageProvider ?: return
        if (width == 0 || height == 0) return
        val pages = shownPages ?: loadPages(provider).also { shownPages = it }
        for ((index, page) in pages) {
            val side = if (index == currentIndex) CurlPage.SIDE_FRONT else CurlPage.SIDE_BACK
            page.draw(canvas, side, pageRect(side))
        }
    }

    // A drag to the left turns forward and a drag to the right turns back; a tap is a click.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (Math.abs(dx) < ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                } else {
                    turn(dx < 0)
                }
            }
        }
        return true
    }

    private fun turn(forward: Boolean) {
        val provider = pageProvider ?: return
        val index = if (forward) currentIndex + 1 else currentIndex - 1
        if (index < 0 || index >= provider.getPageCount()) return
        currentIndex = index
    }

    interface PageInfoListener {
        fun updatePage(page: CurlPage, width: Int, height: Int, index: Int)
        fun getPageCount(): Int
        // Which page the next updatePage calls ask for last: "1" the current page, "0" the page
        // before it.
        fun updatePageLabel(i: String?)
    }

    interface SizeChangedObserver {
        fun onSizeChanged(width: Int, height: Int)
    }
}
