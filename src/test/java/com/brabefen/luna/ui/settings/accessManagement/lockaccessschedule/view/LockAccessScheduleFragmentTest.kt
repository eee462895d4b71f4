/*
 * Seeds a lock on the rule's cloud server with a guest who has one temporary rule, then opens
 * LockAccessScheduleFragment over a house as the owner. The test waits for the view model's core
 * data, clicks the first schedule row and saves. It then reads the lock back to check that the
 * guest is still a plain user and has no rules.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.showOverHouse
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guest's lock access schedule, as the owner sees it: the guest's temporary window changed to always and saved. */
@RunWith(RobolectricTestRunner::class)
class LockAccessScheduleFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    private val client = OkHttpClient()


    @Test
    fun choosingAlwaysTakesTheGuestOffTheirRule() {
        // The guest's rules list names R1, and ruleHash defines R1 as temporary, so the screen
        // should load with the temporary row selected.
        val json = """{"LockID":"L7","LockName":"Front","HouseID":"house-7","timeZone":"UTC",
            "users":{"owner-7":{"FirstName":"Olga","UserType":"superuser"},
                     "guest-7":{"FirstName":"Gus","LastName":"Tam","UserType":"user","rules":["R1"],"identifiers":["phone:+15550107"]}},
            "ruleHash":{"R1":{"accessType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}"""
        // The lock is seeded with a POST before the fragment opens, and the response is closed
        // without being read.
        client.newCall(Request.Builder().url(server.baseUrl() + "locks")
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val fragment = showOverHouse("token-7", "owner-7", "house-7", LockAccessScheduleFragment().apply {
            arguments = LockAccessScheduleFragmentArgs("guest-7", "L7").toBundle()
        })

        // waitFor returns the first non-null core data, so the list can be read directly.
        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        assertEquals(LockAccessScheduleItemIdentifier.TEMPORARY, loaded.list.single { it.data.attributes.isSelected }.identifier)
        // Save stays disabled while the choice still matches what was loaded.
        assertFalse(loaded.state.isSaveEnabled)

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The RecyclerView must be laid out before findViewHolderForAdapterPosition can return a
        // holder; without it the !! below throws.
        layOut(list)
        // Clicking row 0 moves the selection away from the temporary row, which is what lets save
        // go through.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        fragment.requireView().findViewById<Button>(R.id.save_button).performClick()
        waitFor { fragment.viewModel.saveResultObservable.value as? ViewModelResult.Success }

        val guest = JsonParser.parseString(client.newCall(Request.Builder().url(server.baseUrl() + "locks/L7").build())
            .execute().use { it.body!!.string() }).asJsonObject.getAsJsonObject("users").getAsJsonObject("guest-7")
        assertEquals("user", guest.get("UserType").asString)
        // This passes whether the cloud dropped the rules key or left it as an empty array.
        assertFalse(guest.has("rules") && guest.getAsJsonArray("rules").size() > 0)
        fragment.requireActivity().finish()
    }
}
