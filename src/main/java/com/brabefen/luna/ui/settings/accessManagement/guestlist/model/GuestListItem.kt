package com.brabefen.luna.ui.settings.accessManagement.guestlist.model

import com.quabevan.network.model.HouseUser

/** A row of a house's guest list. */
sealed class GuestListItem {

    /** A person with access to the house, or invited to it. */
    data class UserItem(val user: HouseUser) : GuestListItem()
}
