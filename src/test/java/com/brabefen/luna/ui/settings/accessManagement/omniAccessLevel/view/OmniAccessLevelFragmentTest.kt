/*
 * Seeds a hub system on the rule's cloud server with an owner and a guest, then opens
 * OmniAccessLevelFragment over a house as the owner. The test waits for the core data, checks that
 * the guest row is selected, clicks the owner row and saves. It then reads the system back to
 * check that the guest is now a superuser.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData
import com.brabefen.luna.ui.settings.accessManagement.showOverHouse
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guest's access level on a hub system, as the owner sees it: made an owner and saved. */
@RunWith(RobolectricTestRunner::class)
class OmniAccessLevelFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    private val client = OkHttpClient()


    @Test
    fun choosingOwnerSavesTheGuestAsSuperuser() {
        // The system is stored with a PUT under its own id, and both users are listed with their
        // UserID and UserType.
        val json = """{"systemID":"S7","houseID":"house-7","name":"Loft","timeZone":"UTC",
            "users":{"owner-7":{"UserID":"owner-7","FirstName":"Olga","UserType":"superuser"},
                     "guest-7":{"UserID":"guest-7","FirstName":"Gus","UserType":"user"}}}"""
        client.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S7")
            .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val fragment = showOverHouse("token-7", "owner-7", "house-7", OmniAccessLevelFragment().apply {
            arguments = OmniAccessLevelFragmentArgs("guest-7", "S7").toBundle()
        })

        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        // selected() reads the latest core data on every call, unlike loaded, so it sees the
        // change after the click. It fails if no row or more than one row is selected, and the
        // cast fails if any row is not an access-level row.
        fun selected() = fragment.viewModel.coreDataObservable.value!!.list
            .single { (it.data as OmniAccessLevelListItemData.AccessLevelItemData).attributes.isSelected }.identifier
        assertEquals(OmniAccessLevelItemIdentifier.ID_GUEST, selected())

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        layOut(list)
        // The row position comes from the loaded list, which assumes the adapter shows the rows in
        // the same order. The layOut call above is needed for the holder to exist.
        list.findViewHolderForAdapterPosition(loaded.list.indexOfFirst { it.identifier == OmniAccessLevelItemIdentifier.ID_OWNER })!!
            .itemView.performClick()
        // The selection changes as soon as the click happens, so no wait is needed before checking
        // it.
        assertEquals(OmniAccessLevelItemIdentifier.ID_OWNER, selected())

        fragment.requireView().findViewById<Button>(R.id.save_button).performClick()
        // waitFor keeps going until the save result is a Success. Any other value, including a
        // failure, makes the cast give null.
        waitFor { fragment.viewModel.saveResultObservable.value as? ViewModelResult.Success }
        val saved = JsonParser.parseString(client.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S7").build())
            .execute().use { it.body!!.string() }).asJsonObject.getAsJsonObject("users").getAsJsonObject("guest-7")
        // Choosing the owner row is stored on the cloud as UserType superuser for the guest.
        assertEquals("superuser", saved.get("UserType").asString)
        fragment.requireActivity().finish()
    }
}
