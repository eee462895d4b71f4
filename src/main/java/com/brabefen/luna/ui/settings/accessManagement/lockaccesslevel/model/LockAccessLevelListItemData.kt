package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the lock access level list shows. */
sealed class LockAccessLevelListItemData {

    /** A level the user may be given. */
    class AccessLevelItemData(accessLevel: LockAccessLevel, viewAttributes: ViewAttributes) : LockAccessLevelListItemData() {
        val level: LockAccessLevel = accessLevel
        val attributes: ViewAttributes = viewAttributes

        override fun equals(other: Any?): Boolean =
            other is AccessLevelItemData && other.level == level && other.attributes == attributes

        override fun hashCode(): Int = 31 * level.hashCode() + attributes.hashCode()
    }

    /** What the selected level allows, one state per permission flag. */
    data class AccessPermissionsItemData(val permissionStates: List<PermissionState>) : LockAccessLevelListItemData() {
        /** [permissionStateAttributes] is 0 when the permission is not granted. */
        data class PermissionState(val permissionFlag: Int, val permissionStateAttributes: Int)
    }
}
