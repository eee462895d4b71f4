/*
 * Robolectric tests of the picker that sets an invitee's alarm security area, shown over a house
 * by showOverHouse for hub A1. Areas come from the local cloud's alarms/A1/areas path. The first
 * test stores them before opening, checks that the tapped area is held both in the picker's view
 * model and in the activity's InvitationsViewModel, and checks that the none row clears both. The
 * second test opens with nothing stored, expects the load error, then stores the areas and
 * retries.
 */
package com.brabefen.luna.ui.settings

import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.click
import com.brabefen.luna.nodes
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
    /**
     * The JSON the cloud serves: the mock area, and area-2 named Garage with firmware area AREA_2.
     */
    private val areas = Gson().toJson(listOf(home, home.copy(areaId = "area-2", hubFirmwareAreaId = AreaId.AREA_2, name = "Garage")))

    @Test
    fun theAreaTappedIsTheUsersAndTheNoneRowTakesItAway() {
        cloud.put("alarms/A1/areas", areas)
        val picker = showOverHouse("token-3", "owner-3", "house-3", ChooseUserAlarmSecurityAreaFragment.newInstance("A1"))
        // takeIf turns false into null, so waitFor keeps polling until Garage is shown.
        waitFor { texts(picker.requireView()).contains("Garage").takeIf { it } }
        clickRadio(picker.requireView(), "Garage")
        // The activity-scoped InvitationsViewModel must receive the choice as well as the picker.
        val invitations = ViewModelProvider(picker.requireActivity())[InvitationsViewModel::class.java]
        assertEquals("area-2", picker.viewModel.selectedSecurityArea?.areaId)
        assertEquals("area-2", invitations.selectedAlarmSecurityArea?.areaId)
        click(picker.requireView(), picker.getString(R.string.sh_security_area_none))
        assertNull(picker.viewModel.selectedSecurityArea)
        assertNull(invitations.selectedAlarmSecurityArea)
    }

    @Test
    fun areasThatFailToLoadAreReadAgainOnRetry() {
        // Nothing is stored at alarms/A1/areas yet, so the first load fails.
        val picker = showOverHouse("token-3", "owner-3", "house-3", ChooseUserAlarmSecurityAreaFragment.newInstance("A1"))
        val error = picker.getString(R.string.settings_choose_user_alarm_security_area_error)
        waitFor { texts(picker.requireView()).contains(error).takeIf { it } }
        // Areas are stored only after the error shows, so the retry has to read them again.
        cloud.put("alarms/A1/areas", areas)
        click(picker.requireView(), picker.getString(R.string.method_failed_retry))
        waitFor { texts(picker.requireView()).contains("Garage").takeIf { it } }
    }

    /** Taps the radio button of the row showing [text] (the row's own click reports the current choice). */
    private fun clickRadio(view: View, text: String) {
        // Flattens a node and all of its descendants, depth first.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Starts from the first node whose text equals the given text, then climbs to the nearest
        // ancestor whose subtree holds a radio button.
        var row: SemanticsNode? = nodes(view).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (row != null && row.all().none { it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.RadioButton }) row = row.parent
        val radio = row!!.all().first { it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.RadioButton }
        // Invokes the radio's semantics OnClick action directly rather than sending a touch.
        radio.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
