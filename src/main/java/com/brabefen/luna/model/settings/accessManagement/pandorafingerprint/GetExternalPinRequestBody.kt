package com.brabefen.luna.model.settings.accessManagement.pandorafingerprint

/** Asks the cloud for a free keypad slot for a credential of [type] ("finger"). */
data class GetExternalPinRequestBody(val type: String)
