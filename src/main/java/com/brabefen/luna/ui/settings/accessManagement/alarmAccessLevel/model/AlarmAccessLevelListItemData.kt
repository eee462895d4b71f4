package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the alarm access level list shows. */
sealed class AlarmAccessLevelListItemData {
    data class AccessLevelItemData(val level: AlarmAccessLevel, val attributes: ViewAttributes) : AlarmAccessLevelListItemData()
}
