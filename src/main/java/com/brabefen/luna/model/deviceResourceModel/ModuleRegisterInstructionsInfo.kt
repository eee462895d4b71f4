package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One step of registering a module, as the server describes it; [stepTag] names the step among the others. */
@Parcelize
data class ModuleRegisterInstructionsInfo(
    val mediaUrls: ModuleRegisterInstructionsMedia? = null,
    val contents: ModuleRegisterInstructionsContent? = null,
    val stepTag: String? = null,
    val icon: String? = null,
) : Parcelable

@Parcelize
data class ModuleRegisterInstructionsContent(
    val title: String? = null,
    val messageTitle: String? = null,
    val description: String? = null,
    val note: String? = null,
    val primaryButtonText: String? = null,
    val secondaryButtonText: String? = null,
) : Parcelable

@Parcelize
data class ModuleRegisterInstructionsMedia(
    val backgroundImage: String? = null,
    val animation: String? = null,
) : Parcelable
