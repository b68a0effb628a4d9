// Stand-in for the tour-bubble library (not available here): the description of one guide bubble,
// which ShowcaseSequence shows next to its target view.
package showcase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

// The context is the activity the bubble is shown over.
class ShowcaseBuilder(internal val context: Context) {
    internal var titleText: String? = null
    internal var descriptionText: String? = null
    internal var arrow: ArrowPosition? = null
    internal var background = 0
    internal var icon: Drawable? = null
    internal var closeIcon: Drawable? = null
    internal var foreground = 0
    internal var target: View? = null
    internal var clickListener: ShowcaseListener? = null

    fun title(title: String) = apply { titleText = title }

    fun description(description: String) = apply { descriptionText = description }

    fun arrowPosition(arrowPosition: ArrowPosition) = apply { arrow = arrowPosition }

    fun backgroundColor(color: Int) = apply { background = color }

    fun image(image: Drawable) = apply { icon = image }

    fun closeActionImage(image: Drawable) = apply { closeIcon = image }

    fun textColor(color: Int) = apply { foreground = color }

    fun targetView(view: View) = apply { target = view }

    fun listener(listener: ShowcaseListener) = apply { clickListener = listener }
}
