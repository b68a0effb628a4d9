// Stand-in for the tour-bubble library (not available here): the side of the bubble whose arrow
// points at the target, so LEFT puts the bubble right of its target and RIGHT left of it.
package showcase

/**
 * This stub has no TOP or BOTTOM, unlike the library.
 */
enum class ArrowPosition {
    LEFT, RIGHT
}
