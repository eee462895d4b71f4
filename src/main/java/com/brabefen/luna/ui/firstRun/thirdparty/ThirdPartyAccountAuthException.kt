package com.brabefen.luna.ui.firstRun.thirdparty

/** Why a third-party auth request failed. */
sealed class ThirdPartyAccountAuthException(message: String?) : Exception(message) {
    class Unknown(message: String? = null) : ThirdPartyAccountAuthException(message)
}
