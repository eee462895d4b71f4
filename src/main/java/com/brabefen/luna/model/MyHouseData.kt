package com.brabefen.luna.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One of the user's houses as a setup flow offers it: its id, name and the user's access level. */
@Parcelize
data class MyHouseData(
    val houseId: String,
    val houseName: String?,
    val type: String?,
) : Parcelable
