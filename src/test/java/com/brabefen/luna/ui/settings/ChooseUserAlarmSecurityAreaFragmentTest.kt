package com.brabefen.luna.ui.settings

import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.click
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel
import com.brabefen.luna.ui.settings.accessManagement.showOverHouse
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's security area on an alarm hub, picked as the access pages open the picker (newInstance with the hub's id). */
@RunWith(RobolectricTestRunner::class)
class ChooseUserAlarmSecurityAreaFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
    private val areas = Gson().toJson(listOf(home, home.copy(areaId = "area-2", hubFirmwareAreaId = AreaId.AREA_2, name = "Garage")))

    @Test
    fun theAreaTappedIsTheUsersAndTheNoneRowTakesItAway() {
        cloud.put("alarms/A1/areas", areas)
        val picker = showOverHouse("token-3", "owner-3", "house-3", ChooseUserAlarmSecurityAreaFragment.newInstance("A1"))
        waitFor { texts(picker.requireView()).contains("Garage").takeIf { it } }
        click(picker.requireView(), "Garage")
        val invitations = ViewModelProvider(picker.requireActivity())[InvitationsViewModel::class.java]
        assertEquals("area-2", picker.viewModel.selectedSecurityArea?.areaId)
        assertEquals("area-2", invitations.selectedAlarmSecurityArea?.areaId)
        click(picker.requireView(), picker.getString(R.string.sh_security_area_none))
        assertNull(picker.viewModel.selectedSecurityArea)
        assertNull(invitations.selectedAlarmSecurityArea)
    }

    @Test
    fun areasThatFailToLoadAreReadAgainOnRetry() {
        val picker = showOverHouse("token-3", "owner-3", "house-3", ChooseUserAlarmSecurityAreaFragment.newInstance("A1"))
        val error = picker.getString(R.string.settings_choose_user_alarm_security_area_error)
        waitFor { texts(picker.requireView()).contains(error).takeIf { it } }
        cloud.put("alarms/A1/areas", areas)
        click(picker.requireView(), picker.getString(R.string.method_failed_retry))
        waitFor { texts(picker.requireView()).contains("Garage").takeIf { it } }
    }
}
