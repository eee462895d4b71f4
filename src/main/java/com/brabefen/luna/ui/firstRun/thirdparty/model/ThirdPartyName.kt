package com.brabefen.luna.ui.firstRun.thirdparty.model

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** The name the screens give the platform of this sign-in. */
@StringRes
fun LoginType.toThirdPartyNameResId(): Int = when (this) {
    LoginType.PHONE -> R.string.phone_number
    LoginType.EMAIL -> R.string.user_settings_email
    LoginType.GOOGLE -> R.string.third_party_name_google
    LoginType.APPLE -> R.string.third_party_name_apple
    LoginType.WECHAT -> R.string.third_party_name_wechat
}
