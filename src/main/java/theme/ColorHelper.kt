package theme

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat

object ColorHelper {
    /** The colour of a "#rrggbb" text; black when the text is not a colour (an unset theme colour). */
    fun parseColor(context: Context, color: String): Int {
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            // Also catches unknown colour names, which parseColor rejects too.
            ContextCompat.getColor(context, android.R.color.black)
        }
    }
}
