package com.brabefen.luna.dot.model

import android.os.Parcelable
import java.time.Instant
import kotlinx.parcelize.Parcelize

/**
 * What a Dot (NFC tag) tap carries into the app: the Dot's id, its serial number and when it was
 * tapped.
 */
@Parcelize
data class DotContent(
    val dotId: String,
    val dotSerialNumber: String,
    val tapTime: Instant,
) : Parcelable
