package com.brabefen.luna.ui.settings.debug

import android.content.Context

/** A screen that can send the app's logs to the remote logger (the "upload logs" action of its bar). */
interface LogsUploadProvider {
    fun postLogs(context: Context?)
}
