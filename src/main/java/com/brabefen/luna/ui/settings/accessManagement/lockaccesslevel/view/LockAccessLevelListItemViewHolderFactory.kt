package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData

/** The holder of each row of the lock access level list: view type 1 a level row, 2 the permissions of the chosen level. */
class LockAccessLevelListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>> {

    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData> =
        when (viewType) {
            1 -> LockAccessLevelViewHolder(view)
            2 -> LockAccessPermissionsViewHolder(view)
            else -> throw IllegalArgumentException("No access level row of view type $viewType")
        }
}
