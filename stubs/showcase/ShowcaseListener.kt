// Stand-in for the tour-bubble library (not available here): the listener a bubble tells of the
// clicks on it.
package showcase

interface ShowcaseListener {
    // The bubble's target view was clicked.
    fun onTargetClick(bubbleShowCase: Showcase)

    // The bubble's close icon was clicked.
    fun onCloseClick(bubbleShowCase: Showcase)

    // The dimmed screen outside the bubble and its target was clicked.
    fun onBackgroundClick(bubbleShowCase: Showcase)

    // The bubble itself was clicked.
    fun onBubbleClick(bubbleShowCase: Showcase)
}
