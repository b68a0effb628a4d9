// Stand-in for the tour-bubble library (not available here): the listener a bubble tells of the
// clicks on it. The letters are the names the app's listeners override.
package cc

interface k_2 {
    // The bubble's target view was clicked.
    fun a(bubbleShowCase: h_2)

    // The bubble's close icon was clicked.
    fun b(bubbleShowCase: h_2)

    // The dimmed screen outside the bubble and its target was clicked.
    fun c(bubbleShowCase: h_2)

    // The bubble itself was clicked.
    fun d(bubbleShowCase: h_2)
}
