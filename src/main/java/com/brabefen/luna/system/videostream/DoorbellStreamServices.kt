package com.brabefen.luna.system.videostream

import androidx.annotation.StringDef
import javax.inject.Inject
import javax.inject.Singleton

/** The video stream services of the doorbells and cameras. */
@Singleton
class DoorbellStreamServices @Inject constructor() {

    /** The states a doorbell's cloud status takes. */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(ONLINE, STANDBY, OFFLINE)
    annotation class DoorbellStatus

    companion object {
        const val ONLINE = "doorbell_call_status_online"
        const val STANDBY = "standby"
        const val OFFLINE = "doorbell_offline"
    }
}
