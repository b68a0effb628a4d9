package `in`.pellevia.pellevia_flutter.view.activity

import cc.h_2
import cc.k_2

/**
 * a calls j and b calls k on the show case. c and d do nothing.
 */
class BubbleTourListenerI internal constructor() : k_2 {
    override fun a(bubbleShowCase: h_2) {
        bubbleShowCase.j()
    }

    override fun b(bubbleShowCase: h_2) {
        bubbleShowCase.k()
    }

    override fun c(bubbleShowCase: h_2) {}
    override fun d(bubbleShowCase: h_2) {}
}
