package com.brabefen.luna.ui.videostreaming

import android.app.Application
import android.content.Context
import com.xm.xm_mqtt.XmMqttManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Starts the video-lock SDK with the app: the XM MQTT manager gets the application, through which
 * it follows the app's activities and the network before the streaming repository connects.
 */
class XmVideoStreamingHelper @Inject constructor(@ApplicationContext private val context: Context) {

    fun initSDK() {
        XmMqttManager.get().init(context.applicationContext as Application)
    }
}
