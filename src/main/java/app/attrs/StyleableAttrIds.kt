package app.attrs

import `in`.pellevia.app.focuzzonedigitalmedia.R

// The styleable attribute sets the app's views read.
object StyleableAttrIds {
    // CircleIndicator: ci_animator, ci_animator_reverse, ci_drawable, ci_drawable_unselected,
    // ci_gravity, ci_height, ci_margin, ci_orientation, ci_width (indices 0 to 8).
    val attrIdsSet38: IntArray = R.styleable.CircleIndicator
}
