package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem

/** Told when a row of a user's access screen is tapped. */
interface AccessControlListener {
    fun onItemClicked(item: AccessControlBaseItem)
}
