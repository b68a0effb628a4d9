// Stand-in for the tour-bubble library (not available here): a guide bubble shown over the
// activity, next to its target view, on a dimmed screen. It tells its listener of the clicks on
// its target, its close icon, the dimmed screen and itself. dismiss() removes it and the sequence
// goes on with the next bubble; finishSequence() removes it and ends the sequence.
package showcase

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class Showcase internal constructor(private val builder: ShowcaseBuilder, private val sequence: ShowcaseSequence) {
    private val activity = builder.context as Activity
    private val root = activity.window.decorView as ViewGroup
    private val overlay = FrameLayout(activity)
    private val bubble = LinearLayout(activity)

    init {
        val listener = builder.clickListener
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(ImageView(activity).apply { setImageDrawable(builder.icon) }, dp(24), dp(24))
        row.addView(text(builder.titleText).apply { setTypeface(typeface, Typeface.BOLD) })
        row.addView(ImageView(activity).apply {
            setImageDrawable(builder.closeIcon)
            contentDescription = "close"
            setOnClickListener { listener?.onCloseClick(this@Showcase) }
        }, dp(24), dp(24))
        bubble.orientation = LinearLayout.VERTICAL
        bubble.setBackgroundColor(builder.background)
        bubble.setPadding(dp(12), dp(12), dp(12), dp(12))
        bubble.setOnClickListener { listener?.onBubbleClick(this) }
        bubble.addView(row)
        builder.descriptionText?.let { bubble.addView(text(it)) }
        overlay.setBackgroundColor(Color.argb(102, 0, 0, 0))
        overlay.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (targetRect().contains(event.x.toInt(), event.y.toInt())) listener?.onTargetClick(this) else listener?.onBackgroundClick(this)
            }
            true
        }
        overlay.addView(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        overlay.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
        root.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun dismiss() {
        root.removeView(overlay)
        sequence.showNext()
    }

    fun finishSequence() {
        root.removeView(overlay)
        sequence.finish()
    }

    private fun text(text: String?) = TextView(activity).apply {
        this.text = text
        setTextColor(builder.foreground)
        setPadding(dp(8), 0, dp(8), 0)
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    // The target's bounds in the overlay's coordinates.
    private fun targetRect(): Rect {
        // A bubble with no target view throws here in this stub, unlike the library, which still
        // shows it.
        val target = builder.target!!
        val at = IntArray(2)
        val origin = IntArray(2)
        target.getLocationInWindow(at)
        overlay.getLocationInWindow(origin)
        val left = at[0] - origin[0]
        val top = at[1] - origin[1]
        return Rect(left, top, left + target.width, top + target.height)
    }

    // Beside the target on the side away from the arrow, or else below the target when it is in
    // the upper half of the screen and above it otherwise; kept on the screen.
    private fun place() {
        val target = targetRect()
        val gap = dp(8)
        val x: Int
        val y: Int
        when (builder.arrow) {
            ArrowPosition.LEFT -> {
                x = target.right + gap
                y = target.centerY() - bubble.height / 2
            }
            ArrowPosition.RIGHT -> {
                x = target.left - gap - bubble.width
                y = target.centerY() - bubble.height / 2
            }
            null -> {
                x = target.centerX() - bubble.width / 2
                y = if (target.centerY() < overlay.height / 2) target.bottom + gap else target.top - gap - bubble.height
            }
        }
        bubble.x = x.coerceIn(0, maxOf(0, overlay.width - bubble.width)).toFloat()
        bubble.y = y.coerceIn(0, maxOf(0, overlay.height - bubble.height)).toFloat()
    }
}
