/*
 * Shows the live video stream screen for a lock and runs the microphone permission flow that it
 * needs. onCreate registers a permission launcher, then hands the screen the view model, the
 * status bar colour and a shared dialog-state flow. The launcher's callbacks and the screen's
 * dialog buttons both write that flow, so the screen shows the request dialog, the settings dialog
 * or neither. The launcher is registered in onCreate and unregistered in onDestroy. On start, the
 * "videoSource" extra decides which notification-click analytic, if any, is logged.
 */
package com.brabefen.luna.ui.videostreaming

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import com.brabefen.luna.analytics.notification.NotificationEventAnalytic
import com.brabefen.luna.analytics.notification.model.NotificationEvents
import com.brabefen.luna.ui.PermissionDialogState
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.PermissionResultLauncher
import com.brabefen.luna.utils.registerForPermissionResult
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VideoStreamingActivity : ComponentActivity() {

    private val viewModel: VideoStreamViewModel by viewModels()

    /**
     * Assigned in onCreate before setContent, so the screen's callbacks can safely call it.
     */
    private lateinit var mAudioPermissionResultLauncher: PermissionResultLauncher

    /**
     * NONE hides any dialog, REQUEST asks for the permission and OPEN_SETTING points the user to
     * app settings.
     */
    private val _permissionDialogState: MutableStateFlow<PermissionDialogState> =
        MutableStateFlow(PermissionDialogState.NONE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Read after edge-to-edge is switched on and passed on to the screen.
        val statusBarColor = window.statusBarColor

        // A grant closes the dialog and opens the mic menu item. The rationale callback sets
        // REQUEST and the settings callback sets OPEN_SETTING.
        mAudioPermissionResultLauncher = registerForPermissionResult(
            permission = listOf(Manifest.permission.RECORD_AUDIO),
            granted = { onMicPhoneClicked() },
            showRationale = { showAudioPermissionRequest() },
            showGoToSettings = { showOpenSettingsDialog() },
        )

        setContent {
            VideoStreamScreen(
                viewModel,
                statusBarColor,
                _permissionDialogState,
                onMicPhoneClickedAfterMicPermission = {
                    mAudioPermissionResultLauncher(this)
                },
                onCloseDialogClicked = {
                    _permissionDialogState.update { PermissionDialogState.NONE }
                },
                onAllowAccessClicked = {
                    _permissionDialogState.update { PermissionDialogState.NONE }
                    mAudioPermissionResultLauncher.launch()
                },
                onGoToSettings = {
                    mAudioPermissionResultLauncher.launchSettings()
                },
                onErrorAuthentication = { operation ->
                    BrabeFenUtils.showAuthenticationUnavailablePrompt(
                        this,
                        operation,
                        null,
                    )
                },
                finishActivityCallback = ::finish,
            )
        }

        // Log the notification analytics
        when (getVideoSource()) {
            VideoSource.DoorbellNotification -> NotificationEventAnalytic.log(NotificationEvents.ClickDoorbellRingingNotification)
            VideoSource.MotionNotification -> NotificationEventAnalytic.log(NotificationEvents.ClickMotionDetectionNotification)
            VideoSource.Unknown -> { /* ignore */
            }
        }
    }

    override fun onDestroy() {
        mAudioPermissionResultLauncher.unregister()
        super.onDestroy()
    }

    private fun getVideoSource(): VideoSource {
        // If the intent has no extras, or the lookup gives null, the source falls back to Unknown.
        val videoSource = intent.extras?.let {
            Compatibility.getSerializableCompat(
                bundle = it,
                key = "videoSource",
                clazz = VideoSource::class.java,
            )
        } ?: VideoSource.Unknown

        log.info("Received a video from $videoSource")
        return videoSource
    }

    private fun onMicPhoneClicked() {
        _permissionDialogState.update { PermissionDialogState.NONE }
        // Called only from the granted callback, so the mic item is opened only once the
        // permission is held.
        viewModel.clickMenuItem(MenuIndex.MENU_MIC_PHONE.index)
    }

    private fun showAudioPermissionRequest() {
        _permissionDialogState.update { PermissionDialogState.REQUEST }
    }

    private fun showOpenSettingsDialog() {
        _permissionDialogState.update { PermissionDialogState.OPEN_SETTING }
    }

    companion object {
        private val log = LoggerFactory.getLogger(VideoStreamingActivity::class.java.simpleName)

        /**
         * Annotated so Java callers can use it as a static method.
         */
        @JvmStatic
        fun getIntent(
            context: Context,
            lockId: String,
            videoSource: VideoSource? = VideoSource.Unknown,
        ): Intent {
            return Intent(context, VideoStreamingActivity::class.java).apply {
                // Same lock id key as VideoStreamingPlayBackActivity.getIntent.
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra("videoSource", videoSource)
            }
        }
    }

    enum class VideoSource {
        DoorbellNotification,
        MotionNotification,
        Unknown
    }
}
