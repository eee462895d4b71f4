package com.brabefen.luna.system.notifications.handler

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.system.notifications.ChannelManager
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.google.firebase.messaging.RemoteMessage
import javax.inject.Inject

/**
 * Shows a camera's push (a doorbell press or a motion alert): titled with the house's name, on the doorbell-call
 * channel for a press and the motion channel otherwise, opening the camera's house. One notification per camera:
 * a newer push of the same camera replaces the shown one.
 */
class CameraPushMessageHandler @Inject constructor(
    private val doorbellRepository: DoorbellRepository
) {

    /** What a camera notification shows: on [channelId], [title] and [content], grouped by [houseId]. */
    data class NotificationData(
        val channelId: String,
        val title: String,
        val content: String,
        val houseId: String?,
        val cameraName: String?,
    )

    fun processNotification(
        context: Context,
        remoteMessage: RemoteMessage,
        status: String,
        message: String,
        doorbellId: String,
        houseName: String
    ) {
        val channel = if (status == BUTTON_PUSH) ChannelManager.ChannelType.DOORBELL_CALL_NOTIFICATION
        else ChannelManager.ChannelType.CAMERA_MOTION_NOTIFICATION
        val houseId = remoteMessage.data["houseID"]
        val data = NotificationData(
            ChannelManager.getChannelId(channel), houseName, message, houseId,
            doorbellRepository.doorbellFromDB(doorbellId)?.getName()
        )
        val intent = if (houseId != null) HouseActivity.createIntent(context, houseId) else Intent(context, KeychainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, doorbellId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        data.postNotification(context, doorbellId.hashCode(), pendingIntent)
    }

    private companion object {
        const val BUTTON_PUSH = "buttonpush"
    }
}
