package com.brabefen.luna.ui.common

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import com.pelnetro.design.composables.banner.BannerType
import kotlinx.coroutines.flow.first

/**
 * The layout flags and colour shared by every banner of a screen.
 */
data class BannerConfig(
    val showLeftIcon: Boolean = true,
    val showRightTextButton: Boolean = false,
    val statusBarColor: Color = Color.Unspecified,
) {
    companion object {
        // color is the other name callers give the background colour.
        fun defaults(backgroundColor: Color = Color.Unspecified, color: Color? = null) =
            BannerConfig(statusBarColor = color ?: backgroundColor)
    }
}

/**
 * The banner a screen shows over its content: its type, text, and whether it is showing. Compose state, so the
 * banner follows show and hide.
 */
@Stable
class BannerState(
    bannerType: BannerType = BannerType.NEUTRAL_BANNER,
    val config: BannerConfig = BannerConfig.defaults(),
) {
    var bannerType by mutableStateOf(bannerType)
        private set
    var isShowing by mutableStateOf(false)
        private set
    var title: String? by mutableStateOf(null)
        private set
    var content: String by mutableStateOf("")
        private set
    var showRightIconButton by mutableStateOf(false)
        private set

    /**
     * How long the banner stays, in milliseconds; null keeps it until it is hidden.
     */
    var stayTime: Long? by mutableStateOf(null)
        private set

    /**
     * Shows the banner and returns once it is gone: closed by the user, timed out or hidden by the
     * screen. A banner the user cannot close goes after its stay time.
     */
    suspend fun show(
        title: String? = null,
        message: String = content,
        bannerType: BannerType = this.bannerType,
        duration: Long? = null,
        autoDismiss: Boolean = duration != null,
        dismissible: Boolean = false,
        // The other names callers give the type and the close button.
        type: BannerType? = null,
        dismissable: Boolean? = null,
    ) {
        val dismissible = dismissable ?: dismissible
        val stayTime = if (autoDismiss || !dismissible) duration ?: DEFAULT_STAY_TIME else null
        present(title, message, type ?: bannerType, stayTime, dismissible)
        snapshotFlow { isShowing }.first { !it }
    }

    /** Shows the banner and returns at once. */
    fun showBanner(
        message: String,
        bannerType: BannerType = this.bannerType,
        title: String? = null,
        canDismiss: Boolean = false,
        autoClose: Boolean = false,
    ) = present(title, message, bannerType, if (autoClose) DEFAULT_STAY_TIME else null, canDismiss)

    private fun present(title: String?, message: String, bannerType: BannerType, stayTime: Long?, dismissible: Boolean) {
        this.title = title
        this.content = message
        this.bannerType = bannerType
        this.stayTime = stayTime
        this.showRightIconButton = dismissible
        isShowing = true
    }

    fun hide() {
        isShowing = false
    }

    companion object {
        const val DEFAULT_STAY_TIME = 3000L
    }
}
