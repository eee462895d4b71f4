package com.brabefen.luna.analytics.userSetting

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event

/** Logs the user settings screens' page events. */
object UserSettingAnalytic {

    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }
}
