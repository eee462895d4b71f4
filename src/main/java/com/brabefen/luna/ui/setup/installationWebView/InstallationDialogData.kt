/*
 * Parcelable Int values for a dialog's title, content and two button texts, with two default-false
 * flags for finishing the activity.
 */
package com.brabefen.luna.ui.setup.installationWebView

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InstallationDialogData(
    val title: Int,
    val content: Int,
    val primaryText: Int,
    val secondaryText: Int,
    val finishActivityWithPrimaryButton: Boolean = false,
    val finishActivityWithSecondButton: Boolean = false
): Parcelable
