package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

/** Type of a device group; value is the text sent to the server. */
enum class GroupType(val value: String) {
    @SerializedName("duallocks")
    DUALLOCKS("duallocks")
}
