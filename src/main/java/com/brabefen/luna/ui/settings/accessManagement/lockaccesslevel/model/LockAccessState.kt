/*
 * Describes the lock access level screen as a list of recycler items plus the current and staged
 * access levels, and provides a Builder to assemble it. Callers chain the add*AccessState methods,
 * each of which appends one level row, and the addPermission* methods, which append entries to a
 * single shared permissions row, then call build(). The staged level, when present, decides which
 * level row is marked selected. Rows appear in models in the order they were added, and the
 * permissions row is placed where the first permission was added.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model

import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData.AccessLevelItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData.AccessPermissionsItemData
import com.brabefen.luna.ui.settings.common.ViewAttributes

data class LockAccessState(
    val models: List<ListItemModel<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>>,
    val currentLockAccessLevel: LockAccessLevel,
    val stagedLockAccessLevel: LockAccessLevel?
) {

    class Builder(mCurrentLockAccessLevel: LockAccessLevel, mStagedLockAccessLevel: LockAccessLevel?) {
        private val currentLockAccessLevel: LockAccessLevel = mCurrentLockAccessLevel
        private val stagedLockAccessLevel: LockAccessLevel? = mStagedLockAccessLevel
        /**
         * This is the level shown as selected: the staged level if there is one, otherwise the
         * current one. For example, current OWNER with staged GUEST selects the guest row, not the
         * owner row.
         */
        val mSelectedAccessLevel: LockAccessLevel
        private val items: ArrayList<ListItemModel<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>>
        private val permissionStates: Lazy<ArrayList<AccessPermissionsItemData.PermissionState>>

        init {
            mSelectedAccessLevel = mStagedLockAccessLevel ?: mCurrentLockAccessLevel
            // Capacity 4 only presizes the list, and more rows can still be added.
            items = ArrayList(4)
            // The initializer runs on the first permission call and appends the permissions row to
            // items at that moment. So calling addGuestAccessState, then
            // addPermissionAutoUnlockEnabled, then addOwnerAccessState yields the rows guest,
            // permissions, owner. If no permission method is called, no permissions row is added.
            permissionStates = lazy { // lazy so that the permission states are only created once
                // permissions item
                val permissionStates = ArrayList<AccessPermissionsItemData.PermissionState>(6)
                // The row holds this same list, so permission entries added after the row is
                // created still appear in it.
                items.add(
                    ListItemModel(
                        viewType = 2,
                        identifier = LockAccessLevelItemIdentifier.ID_PERMISSIONS,
                        data = AccessPermissionsItemData(
                            permissionStates = permissionStates
                        )
                    )
                )
                return@lazy permissionStates
            }
        }

        /**
         * Each level row is marked selected when its level equals mSelectedAccessLevel, and
         * isSelectable only sets isEnabled. Calling the same method twice adds a duplicate row.
         */
        fun addGuestAccessState(
            isSelectable: Boolean
        ) = apply {
            items.add(
                ListItemModel(
                    viewType = 1,
                    identifier = LockAccessLevelItemIdentifier.ID_GUEST,
                    data = AccessLevelItemData(
                        accessLevel = LockAccessLevel.GUEST,
                        viewAttributes = ViewAttributes(
                            isSelected = mSelectedAccessLevel == LockAccessLevel.GUEST,
                            isEnabled = isSelectable
                        )
                    )
                ))
        }

        fun addNoAccessState(
            isSelectable: Boolean
        ) = apply {
            items.add(
                ListItemModel(
                    viewType = 1,
                    identifier = LockAccessLevelItemIdentifier.ID_NONE,
                    data = AccessLevelItemData(
                        accessLevel = LockAccessLevel.NONE,
                        viewAttributes = ViewAttributes(
                            isSelected = mSelectedAccessLevel == LockAccessLevel.NONE,
                            isEnabled = isSelectable
                        )
                    )
                )
            )
        }

        fun addOwnerAccessState(
            isSelectable: Boolean
        ) = apply {
            items.add(
                ListItemModel(
                    viewType = 1,
                    identifier = LockAccessLevelItemIdentifier.ID_OWNER,
                    data = AccessLevelItemData(
                        accessLevel = LockAccessLevel.OWNER,
                        viewAttributes = ViewAttributes(
                            isSelected = mSelectedAccessLevel == LockAccessLevel.OWNER,
                            isEnabled = isSelectable
                        )
                    )
                )
            )
        }

        /**
         * Each permission method converts its flag to 1 or 0 and adds it with its own fixed code.
         * Calling one method twice adds two entries with the same code.
         */
        fun addPermissionActivityFeedViewable(viewable: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        5,
                        if (viewable) 1 else 0
                    )
                )
        }

        fun addPermissionAddOrDeleteUsersEnabled(enabled: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        3,
                        if (enabled) 1 else 0
                    )
                )
        }

        fun addPermissionAutoUnlockEnabled(enabled: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        2,
                        if (enabled) 1 else 0
                    )
                )
        }

        fun addPermissionGuestListViewable(viewable: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        6,
                        if (viewable) 1 else 0
                    )
                )
        }

        fun addPermissionLockInteractivityEnabled(enabled: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        1,
                        if (enabled) 1 else 0
                    )
                )
        }

        fun addPermissionModifySettingsEnabled(enabled: Boolean) = apply {
            getPermissionStates()
                .add(
                    AccessPermissionsItemData.PermissionState(
                        4,
                        if (enabled) 1 else 0
                    )
                )
        }

        /**
         * Reading value runs the lazy initializer on first use and returns that same list on later
         * calls.
         */
        private fun getPermissionStates(): MutableList<AccessPermissionsItemData.PermissionState> {
            return permissionStates.value
        }

        /**
         * build passes the builder's own items list, not a copy, so rows added through this
         * builder after build also show up in the returned state's models.
         */
        fun build() = LockAccessState(
            models = items,
            currentLockAccessLevel = currentLockAccessLevel,
            stagedLockAccessLevel = stagedLockAccessLevel
        )
    }
}
