/*
 * Builds a LockAccessState directly, with no Android or server, and checks the rows it produces:
 * which access level is marked as selected, and how the permission flags are grouped.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model

import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData.AccessLevelItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData.AccessPermissionsItemData
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rows of the lock access level list: which level is marked, and the one permissions row. */
class LockAccessStateTest {

    @Test
    fun stagedLevelIsMarkedAndPermissionsShareOneRow() {
        // Only the level given as the second builder argument ends up marked, even though the
        // owner row is selectable and the guest row is not.
        val state = LockAccessState.Builder(LockAccessLevel.OWNER, LockAccessLevel.GUEST)
            .addOwnerAccessState(isSelectable = true)
            .addGuestAccessState(isSelectable = false)
            .addPermissionLockInteractivityEnabled(true)
            .addPermissionAutoUnlockEnabled(false)
            .build()

        // Filtering by type skips rows that are not level rows, such as the permissions row.
        val selected = state.models.map { it.data }.filterIsInstance<AccessLevelItemData>()
            .filter { it.attributes.isSelected }.map { it.level }
        assertEquals(listOf(LockAccessLevel.GUEST), selected)

        val permissions = state.models.map { it.data }.filterIsInstance<AccessPermissionsItemData>()
        assertEquals(1, permissions.size)
        // Both permission calls land in the same single row, compared as flag-and-attribute pairs
        // in list order.
        assertEquals(listOf(1 to 1, 2 to 0), permissions[0].permissionStates.map { it.permissionFlag to it.permissionStateAttributes })
    }
}
