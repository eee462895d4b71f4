package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The images of a lock's module the server gives for each step of the module's enrollment; any may be absent. */
@Parcelize
data class ModuleImageUrls(
    val enrollModule: String? = null,
    val installModule: String? = null,
    val enrollModuleSuccess: String? = null,
    val entryCodeManagement: String? = null,
    val entryCodeClear: String? = null,
) : Parcelable
