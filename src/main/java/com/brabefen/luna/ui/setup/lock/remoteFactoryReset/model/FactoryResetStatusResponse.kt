package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The server's answer about a remote factory reset request of a lock. */
@Parcelize
data class FactoryResetStatusResponse(
    val status: FactoryResetStatus,
    val updatedAt: String,
    val serialNumber: String
) : Parcelable
