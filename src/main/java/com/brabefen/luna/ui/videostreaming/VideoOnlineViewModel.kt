package com.brabefen.luna.ui.videostreaming

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** The play/pause mark shown over the video, or none. */
enum class VideoStatusIcon { PLAY, PAUSE, NULL }

/**
 * One cloud video: its address for the player, unless the cloud no longer keeps it (expired);
 * the player's loading and error state; a retry hands the address to the player again.
 */
@HiltViewModel
class VideoOnlineViewModel @Inject constructor(savedStateHandle: SavedStateHandle) : ViewModel() {

    data class VideoOnlineUiState(
        val videoPath: String = "",
        val isLoading: Boolean = false,
        val videoExpired: Boolean = false,
        val showError: Boolean = false,
    )

    private val path: String = savedStateHandle[VideoOnlineActivity.EXTRA_VIDEO_URI] ?: ""
    private val expiresAt: Long = savedStateHandle[VideoOnlineActivity.EXTRA_VIDEO_EXPIRES_AT] ?: 0L

    private val mutableUiState = MutableStateFlow(
        if (expiresAt in 1 until System.currentTimeMillis()) {
            VideoOnlineUiState(videoExpired = true)
        } else {
            VideoOnlineUiState(videoPath = path, isLoading = path.isNotEmpty())
        }
    )
    val uiState: StateFlow<VideoOnlineUiState> = mutableUiState.asStateFlow()

    fun videoStatus(isLoading: Boolean) {
        mutableUiState.update { it.copy(isLoading = isLoading) }
    }

    fun playerError(error: Exception) {
        logger.error("The video could not be played", error)
        mutableUiState.update { it.copy(isLoading = false, showError = true) }
    }

    /** Clears the error and gives the player the address anew (the screen prepares the player on each new address). */
    fun onRetry() {
        if (uiState.value.videoExpired) return
        mutableUiState.update { it.copy(videoPath = "", showError = false) }
        viewModelScope.launch {
            delay(RETRY_DELAY_MS)
            mutableUiState.update { it.copy(videoPath = path, isLoading = true) }
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(VideoOnlineViewModel::class.java.simpleName)
        const val RETRY_DELAY_MS = 300L
    }
}
