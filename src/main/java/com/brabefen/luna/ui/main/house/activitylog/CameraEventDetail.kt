package com.brabefen.luna.ui.main.house.activitylog

import android.os.Parcelable
import com.quabevan.network.model.Event
import kotlinx.parcelize.Parcelize

/**
 * A camera event of the activity feed as the clip player needs it: the camera, the recording
 * ([dvrId]), the clip's address with the token that opens it, and when it happened.
 */
@Parcelize
data class CameraEventDetail(
    val eventId: String?,
    val deviceId: String?,
    val dvrId: String?,
    val attachment: String?,
    val contentToken: String?,
    val title: String?,
    val timestamp: Long,
) : Parcelable {

    companion object {
        @JvmStatic
        fun from(data: Event.EventData): CameraEventDetail = CameraEventDetail(
            eventId = data.id,
            deviceId = data.deviceID,
            dvrId = data.eventDoorbell?.dvrID,
            attachment = data.attachment,
            contentToken = data.eventDoorbell?.contentToken,
            title = data.title,
            timestamp = data.timestamp ?: 0L,
        )
    }
}
