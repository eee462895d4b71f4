package com.brabefen.luna.system.notifications

import com.brabefen.luna.system.notifications.handler.GcmMessageHandlerFactory
import com.brabefen.luna.system.notifications.handler.GcmMessageVersion
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the app's pushes and hands each to the handler of the payload version it names ("version"). */
class LunaMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        GcmMessageHandlerFactory.getGcmMessageHandler(GcmMessageVersion.fromValue(remoteMessage.data["version"]))
            .handleMessage(this, remoteMessage)
    }
}
