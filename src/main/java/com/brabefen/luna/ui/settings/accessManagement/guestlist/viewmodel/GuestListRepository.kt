/*
 * Fetches a house's guest list from HouseRepo and converts the response into an AuResult. The
 * optional icon types are passed through as given, and they default to null.
 */
package com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel

import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.adapt
import com.quabevan.data.HouseRepo
import com.quabevan.network.model.AdditionalIconTypes
import com.quabevan.network.model.HouseGuestList

class GuestListRepository(
        private val mHouseRepo: HouseRepo
) {

    suspend fun getHouseUsers(houseId: String, additionalIconTypes: Array<AdditionalIconTypes>? = null): AuResult<HouseGuestList> =
            mHouseRepo.guestList(houseId, iconTypes = additionalIconTypes).adapt()
}
