package utils

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * The spinner shown while a request runs; label names the request it waits for.
 */
class LoadingDialog(context: Context, label: String) : Dialog(context) {
    init {
        setTitle(label)
        // Can't be cancelled, so it stays until the request's code dismisses it.
        setCancelable(false)
        setContentView(ProgressBar(context))
    }
}
