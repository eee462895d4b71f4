/*
 * Builds the view holders of the hub access level list from each row's view type.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData

/** The holder of each row of the hub access level list: view type 1, a level row. */
class OmniAccessLevelListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>> {

    /**
     * Only view type 1 has a holder, an OmniAccessLevelViewHolder over the given view. Any other
     * view type throws IllegalArgumentException naming that type.
     */
    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData> =
        when (viewType) {
            1 -> OmniAccessLevelViewHolder(view)
            else -> throw IllegalArgumentException("No access level row of view type $viewType")
        }
}
