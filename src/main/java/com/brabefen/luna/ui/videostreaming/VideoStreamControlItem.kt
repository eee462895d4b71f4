package com.brabefen.luna.ui.videostreaming

import androidx.annotation.StringRes
import com.pelnetro.design.theme.Icons

/**
 * One entry of the live screen's control menu: either a design-system icon and a string
 * ([mIconRes], [mName]) or the device's own icon address and text ([mIcon], [mDisplayText]);
 * [mIsOn] marks an active control.
 */
data class VideoStreamControlItem(
    val mIconRes: Icons? = null,
    @StringRes val mName: Int? = null,
    val mIcon: String? = null,
    val mDisplayText: String? = null,
    val mIsOn: Boolean = false,
)
