package com.brabefen.luna.utils.photo

import android.net.Uri

/** Receives the photo taken or picked, or why there is none. */
interface PhotoResultListener {
    fun onSuccess(uri: Uri)

    fun onFail(e: Exception)
}
