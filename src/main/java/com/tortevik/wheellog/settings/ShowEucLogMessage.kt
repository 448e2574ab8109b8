package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast

// Shows the message as a long toast.
internal fun showEucLogMessage(context: Context, text: String) {
    // The caller must be on the main thread, since the toast is shown directly.
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
