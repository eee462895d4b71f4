/*
 * Lists the user-setting scenarios as singleton objects, each known only by a display name. Each
 * customAttr map starts empty and is created once per object, so it keeps any entries added later.
 */
package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class UserSettingScenario(
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Scenario {

    data object CreatePasswordScenario : UserSettingScenario(
        name = "CreatePassword",
    )

    data object UpdateEmailScenario : UserSettingScenario(
        name = "Update email"
    )
}
