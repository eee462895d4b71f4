package com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel

import com.quabevan.network.model.HouseGuestList

/** The guest list of the house [houseId], as the cloud gave it. */
data class GuestListViewState(
    val houseId: String,
    val guestList: HouseGuestList
)
