package com.brabefen.luna.system.notifications.handler

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

/** Shows what one version of push payload asks for. */
interface GcmMessageHandler {
    fun handleMessage(context: Context, remoteMessage: RemoteMessage)
}
