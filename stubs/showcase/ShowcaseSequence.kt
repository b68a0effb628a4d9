// Stand-in for the tour-bubble library (not available here): a sequence of guide bubbles, shown
// one after another; the next shows when the current one is dismissed.
package showcase

class ShowcaseSequence {
    private val bubbles = ArrayList<ShowcaseBuilder>()

    fun withPages(pages: List<ShowcaseBuilder>) = apply { bubbles.addAll(pages) }

    fun show() {
        showNext()
    }

    internal fun showNext() {
        if (bubbles.isNotEmpty()) Showcase(bubbles.removeAt(0), this)
    }

    internal fun finish() {
        bubbles.clear()
    }
}
