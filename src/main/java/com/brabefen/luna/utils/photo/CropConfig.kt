package com.brabefen.luna.utils.photo

import android.os.Parcelable
import androidx.annotation.IntRange
import kotlinx.android.parcel.Parcelize

/**
 * Crop settings passed to the crop activity. A zero pair of aspect or output values leaves that setting unset.
 */
@Parcelize
data class CropConfig(
    @IntRange(from = 0) var aspectX: Int = 0,
    @IntRange(from = 0) var aspectY: Int = 0,
    @IntRange(from = 0) var outputX: Int = 0,
    @IntRange(from = 0) var outputY: Int = 0
) : Parcelable
