package `in`.pellevia.pellevia_flutter.view.activity

import showcase.Showcase
import showcase.ShowcaseListener

/**
 * A click on the target dismisses the bubble and a click on its close icon ends the tour; the
 * other clicks do nothing.
 */
class BubbleTourListenerL internal constructor() : ShowcaseListener {
    override fun onTargetClick(bubbleShowCase: Showcase) {
        bubbleShowCase.dismiss()
    }

    override fun onCloseClick(bubbleShowCase: Showcase) {
        bubbleShowCase.finishSequence()
    }

    override fun onBackgroundClick(bubbleShowCase: Showcase) {}
    override fun onBubbleClick(bubbleShowCase: Showcase) {}
}
