package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast

object ToastUtil {
    /** Короткий тост; звать из главного потока. */
    fun showShortToast(context: Context, text: String) {
        // Toast.makeText throws on a thread that has no Looper, which is why it must run on the
        // main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
