/*
 * Holds what the guest list screen renders: the view model's result state together with the row
 * models, which the recycler fragment reads through ListContainer. The list defaults to empty, so
 * a result such as loading or error can be emitted without any rows.
 */
package com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel

import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItem
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItemTypeIdentifier
import com.brabefen.luna.utils.viewmodel.ViewModelResult

data class GuestListCoreData(
        val viewModelResult: ViewModelResult<GuestListViewState>,
        override val list: List<ListItemModel<GuestListItemTypeIdentifier, GuestListItem>> = emptyList()
) : BaseRecyclerFragment.ListContainer<ListItemModel<GuestListItemTypeIdentifier, GuestListItem>>
