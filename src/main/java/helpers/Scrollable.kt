package helpers

// A view that decides for itself whether it can still scroll horizontally; the direction is as in
// View.canScrollHorizontally (negative: towards the left edge, positive: towards the right edge).
interface Scrollable {
    /**
     * True while there is still content to scroll in that direction.
     */
    fun canScrollBy(direction: Int): Boolean
}
