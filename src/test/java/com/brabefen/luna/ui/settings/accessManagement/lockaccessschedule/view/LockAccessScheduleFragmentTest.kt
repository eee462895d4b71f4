package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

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
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A guest's lock access schedule, as the owner sees it: the guest's temporary window changed to always and saved. */
@RunWith(RobolectricTestRunner::class)
class LockAccessScheduleFragmentTest {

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
    fun choosingAlwaysTakesTheGuestOffTheirRule() {
        val json = """{"LockID":"L7","LockName":"Front","HouseID":"house-7","timeZone":"UTC",
            "users":{"owner-7":{"FirstName":"Olga","UserType":"superuser"},
                     "guest-7":{"FirstName":"Gus","LastName":"Tam","UserType":"user","rules":["R1"],"identifiers":["phone:+15550107"]}},
            "ruleHash":{"R1":{"accessType":"temporary","startTime":"2030-01-01T10:00:00.000Z","duration":3600000}}}"""
        client.newCall(Request.Builder().url(server.baseUrl() + "locks")
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        LunaConfig.getConfig().accessToken = "token-7"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("owner-7"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = LockAccessScheduleFragment().apply {
            arguments = LockAccessScheduleFragmentArgs("guest-7", "L7").toBundle()
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val loaded = waitFor { fragment.viewModel.coreDataObservable.value }
        assertEquals(LockAccessScheduleItemIdentifier.TEMPORARY, loaded.list.single { it.data.attributes.isSelected }.identifier)
        assertFalse(loaded.state.isSaveEnabled)

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        fragment.requireView().findViewById<Button>(R.id.save_button).performClick()
        waitFor { fragment.viewModel.saveResultObservable.value as? ViewModelResult.Success }

        val guest = JsonParser.parseString(client.newCall(Request.Builder().url(server.baseUrl() + "locks/L7").build())
            .execute().use { it.body!!.string() }).asJsonObject.getAsJsonObject("users").getAsJsonObject("guest-7")
        assertEquals("user", guest.get("UserType").asString)
        assertFalse(guest.has("rules") && guest.getAsJsonArray("rules").size() > 0)
        activity.finish()
    }
}
