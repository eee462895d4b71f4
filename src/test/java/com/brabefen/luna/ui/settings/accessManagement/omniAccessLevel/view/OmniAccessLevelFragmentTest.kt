package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A guest's access level on a hub system, as the owner sees it: made an owner and saved. */
@RunWith(RobolectricTestRunner::class)
class OmniAccessLevelFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    private val client = OkHttpClient()

    private fun <T> waitFor(value: () -> T?): T {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came")
    }

    @Test
    fun choosingOwnerSavesTheGuestAsSuperuser() {
        val json = """{"systemID":"S7","houseID":"house-7","name":"Loft","timeZone":"UTC",
            "users":{"owner-7":{"UserID":"owner-7","FirstName":"Olga","UserType":"superuser"},
                     "guest-7":{"UserID":"guest-7","FirstName":"Gus","UserType":"user"}}}"""
        client.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S7")
            .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        LunaConfig.getConfig().accessToken = "token-7"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("owner-7"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = OmniAccessLevelFragment().apply {
            arguments = OmniAccessLevelFragmentArgs("guest-7", "S7").toBundle()
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        fun selected() = fragment.viewModel.coreDataObservable.value!!.list
            .single { (it.data as OmniAccessLevelListItemData.AccessLevelItemData).attributes.isSelected }.identifier
        assertEquals(OmniAccessLevelItemIdentifier.ID_GUEST, selected())

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(loaded.list.indexOfFirst { it.identifier == OmniAccessLevelItemIdentifier.ID_OWNER })!!
            .itemView.performClick()
        assertEquals(OmniAccessLevelItemIdentifier.ID_OWNER, selected())

        fragment.requireView().findViewById<Button>(R.id.save_button).performClick()
        waitFor { fragment.viewModel.saveResultObservable.value as? ViewModelResult.Success }
        val saved = JsonParser.parseString(client.newCall(Request.Builder().url(server.baseUrl() + "wasystems/S7/users/guest-7").build())
            .execute().use { it.body!!.string() }).asJsonObject
        assertEquals("superuser", saved.get("userType").asString)
        activity.finish()
    }
}
