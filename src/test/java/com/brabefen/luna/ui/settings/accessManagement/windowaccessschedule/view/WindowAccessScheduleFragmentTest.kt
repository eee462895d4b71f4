/*
 * Seeds a hub system on the rule's cloud server where the guest has one temporary rule, then opens
 * WindowAccessScheduleFragment over a house as the owner. The first test picks the first row
 * through the UI and saves, then reads the system back. The second test changes the temporary
 * row's end date through the view model's onUserAction and watches whether save is enabled, with
 * no layout or save involved.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.showOverHouse
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel.WindowAccessScheduleViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guest's window access schedule, as the owner sees it: the guest's schedule chosen, another one chosen and saved. */
@RunWith(RobolectricTestRunner::class)
class WindowAccessScheduleFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    private fun openGuestSchedule(): WindowAccessScheduleFragment {
        // The rules map defines R1 as temporary, so the screen should load with the temporary row
        // selected.
        server.put("wasystems/S9", """{"systemID":"S9","houseID":"house-9","name":"Loft","timeZone":"UTC",
            "users":{"owner-9":{"UserID":"owner-9","FirstName":"Olga","UserType":"superuser"},
                     "guest-9":{"UserID":"guest-9","FirstName":"Gus","LastName":"Tam","UserType":"user","rules":["R1"]}},
            "rules":{"R1":{"scheduleType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}""")
        val fragment = showOverHouse("token-9", "owner-9", "house-9", WindowAccessScheduleFragment().apply {
            arguments = WindowAccessScheduleFragmentArgs("guest-9", "S9").toBundle()
        })
        return fragment
    }

    /**
     * Fails unless exactly one row is marked as selected.
     */
    private fun WindowAccessScheduleViewModel.WindowAccessScheduleCoreData.selectedRow() =
        list.single { it.data.attributes.isSelected }.identifier

    @Test
    fun choosingAlwaysSavesItAsTheGuestsSchedule() {
        val fragment = openGuestSchedule()
        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        assertEquals(WindowAccessScheduleItemIdentifier.TEMPORARY, loaded.selectedRow())
        // Save stays disabled while the choice still matches what was loaded.
        assertFalse(loaded.state.isSaveEnabled)

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        layOut(list)
        // Clicking row 0 selects ALWAYS and enables save at once, and both are checked without
        // waiting.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chosen = fragment.viewModel.coreDataObservable.value!!
        assertEquals(WindowAccessScheduleItemIdentifier.ALWAYS, chosen.selectedRow())
        assertTrue(chosen.state.isSaveEnabled)

        fragment.requireView().findViewById<Button>(R.id.save_button).performClick()
        waitFor { fragment.viewModel.saveResultObservable.value as? ViewModelResult.Success }
        val saved = JsonParser.parseString(server.get("wasystems/S9")).asJsonObject.getAsJsonObject("users").getAsJsonObject("guest-9")
        // The rules key must come back as an empty array, because a missing key would make
        // getAsJsonArray give null and this line would throw.
        assertEquals(0, saved.getAsJsonArray("rules").size())
        assertEquals("user", saved.get("UserType").asString)
    }

    @Test
    fun anEndBeforeTheStartCannotBeSaved() {
        val fragment = openGuestSchedule()
        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        val temporary = loaded.list.single { it.identifier == WindowAccessScheduleItemIdentifier.TEMPORARY }
        // The cast fails unless the temporary row holds a Temporary schedule, and its start time
        // is used as the reference for both end dates.
        val start = (temporary.data.accessSchedule as WindowAccessSchedule.Temporary).rule.startTime

        // An end date one day before the start disables save.
        fragment.viewModel.onUserAction(temporary, UserAction.Modification(temporary.identifier, start.minusDays(1), WaAccessScheduleDate.END_DATE))
        assertFalse(fragment.viewModel.coreDataObservable.value!!.state.isSaveEnabled)
        // The same row is edited again with an end one day after the start, which replaces the
        // earlier end and enables save again.
        fragment.viewModel.onUserAction(temporary, UserAction.Modification(temporary.identifier, start.plusDays(1), WaAccessScheduleDate.END_DATE))
        assertTrue(fragment.viewModel.coreDataObservable.value!!.state.isSaveEnabled)
    }
}
