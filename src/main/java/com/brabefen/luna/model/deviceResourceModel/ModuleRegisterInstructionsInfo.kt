package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One step of registering a module, as the server describes it. */
@Parcelize
data class ModuleRegisterInstructionsInfo(
    val icon: String? = null,
    val contents: ModuleRegisterInstructionsContent? = null,
    val mediaUrls: ModuleRegisterInstructionsMedia? = null,
) : Parcelable

@Parcelize
data class ModuleRegisterInstructionsContent(
    val title: String? = null,
    val messageTitle: String? = null,
    val description: String? = null,
    val note: String? = null,
    val primaryButtonText: String? = null,
) : Parcelable

@Parcelize
data class ModuleRegisterInstructionsMedia(
    val backgroundImage: String? = null,
) : Parcelable
