package com.brabefen.luna.ui.videostreaming

import android.content.Intent
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.capability.Message
import com.brabefen.luna.model.capability.VoicePitch
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.ui.settings.dualLock.model.ConnectionStatus

/**
 * What the live screen shows. [timeLiving] counts the seconds of live video, -1 while none plays.
 */
data class VideoStreamUiState(
    val lock: Lock? = null,
    val lockStatus: VideoStreamLockStatus = VideoStreamLockStatus(),
    val lockCircleClickable: Boolean = true,
    val isShowTryLoading: Boolean = false,
    val isShowLoadingView: Boolean = false,
    val isShowErrorView: Boolean = false,
    val isShowNoticeView: Boolean = false,
    val isReconnecting: Boolean = false,
    val timeLiving: Int = -1,
    val isTalking: Boolean = false,
    val isLoadingDialog: Boolean = false,
    val isShowMenuPopup: Boolean = false,
    val isFinishedQuickReply: Boolean = false,
    val menuItems: List<VideoStreamControlItem> = emptyList(),
    val menuQuickReplyItems: List<Message> = emptyList(),
    val menuVoiceChangerItems: List<VoicePitch> = emptyList(),
    val chosenVoiceChangerPitch: Int = 0,
    val operationError: ErrorType? = null,
    val networkHint: Boolean = false,
    val isNetworkHintFinished: Boolean = false,
    val authenticationOperation: AuthenticationOperation? = null,
    val authenticationIntent: Intent? = null,
)

/** The lock's state as the live screen's lock control shows it, and how the app reaches the lock. */
data class VideoStreamLockStatus(
    val lockStatus: LockStatus = LockStatus.UNKNOWN,
    val doorStatus: DoorState = DoorState.UNKNOWN,
    val isSeamless: Boolean = false,
    val isConnecting: Boolean = false,
    val usingVenus: Boolean = false,
    val connection: ConnectionStatus = ConnectionStatus.UNKNOWN,
)
