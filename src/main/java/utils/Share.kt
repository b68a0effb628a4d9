/*
 * Builds a plain-text send intent from a formatted string resource and opens the system chooser
 * for it. The app text is filled with the package name. The event text is filled with the event's
 * name, then its id.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import `in`.pellevia.app.focuzzonedigitalmedia.R

/** Shares the app, or an event, with the system's share sheet. */
object Share {
    fun shareApp(activity: Activity, context: Context) {
        share(activity, context.getString(R.string.share_app_text, context.packageName))
    }

    fun shareEvent(activity: Activity, context: Context, eventId: String, eventName: String) {
        share(activity, context.getString(R.string.share_event_text, eventName, eventId))
    }

    private fun share(activity: Activity, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser is given a null title.
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
