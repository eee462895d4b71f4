/*
 * Drives DevicePickerActivity against a picker tree put on the server at devicepicker. The tree
 * has a start level whose option leads to a sensors level, whose option names a device and its
 * setup type. Each level is a DevicePickerFragment in device_picker_container. waitFor pumps the
 * main looper while the cloud load runs, and clickFirstRow lays out the list so its first row
 * exists to tap. The tests check four things: levels follow their destinations and set the toolbar
 * and subtitle, a picked device finishes the activity with the setup intent as its result, a
 * recreated activity keeps the deeper level, and with no tree no level shows.
 */
package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The device picker the add-device scan result opens: the cloud's levels, one under the other, until a
 * device is picked, which ends the picker with that device's setup.
 */
@RunWith(RobolectricTestRunner::class)
class DevicePickerActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Polls up to 250 times. Each round runs main-looper tasks due within 16 ms, checks the
     * condition, and sleeps 20 ms so background loading can progress. That is about five seconds
     * of real sleep in all. It returns silently on timeout, leaving the assertions after it to
     * fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
    }

    private fun clickFirstRow(fragment: DevicePickerFragment) {
        val list = fragment.recyclerView
        // A RecyclerView creates no rows until measured and laid out, and an exact 1080 by 1920
        // gives it room for the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The row's own click is what the fragment reacts to, so the tap goes to the item view of
        // position 0.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun aLevelLeadsToTheNextAndAPickedDeviceEndsThePickerWithItsSetup() {
        Luna.getApp().initToLevel(1)
        // The PUT stores this picker tree on the server before the activity asks for it. start is
        // the first level, and sensors is reached through that option's destination.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devicepicker").put(
            """{"start":{"title":"Add a device","subtitle":"What are you setting up?","options":[{"text":"Sensors","destination":"sensors"}]},
               "sensors":{"title":"Sensors","subtitle":"Which sensor?","options":[{"text":"Door sensor","universalDeviceID":"Fdcbk3Vmq_DPS_1","deviceSetupType":"dps"}]}}"""
                .toRequestBody("application/json".toMediaType())).build()).execute().close()
        val activity = Robolectric.buildActivity(
            DevicePickerActivity::class.java, DevicePickerActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).setup().get()

        // A new level replaces the fragment in the container, so the current one is looked up
        // again on every poll.
        var level: DevicePickerFragment? = null
        waitFor {
            level = activity.supportFragmentManager.findFragmentById(R.id.device_picker_container) as? DevicePickerFragment
            level?.adapter?.itemCount == 1
        }
        assertEquals("Sensors", level!!.adapter.deviceList[0].text)
        // The start level's title goes to the toolbar.
        assertEquals("Add a device", activity.findViewById<Toolbar>(R.id.header_toolbar).title)
        clickFirstRow(level!!)

        // Kept so the poll below can tell the old fragment from its replacement by identity.
        val first = level
        waitFor {
            level = activity.supportFragmentManager.findFragmentById(R.id.device_picker_container) as? DevicePickerFragment
            level !== first && level?.adapter?.itemCount == 1
        }
        assertEquals("Door sensor", level!!.adapter.deviceList[0].text)
        // The deeper level's subtitle shows in the choose-device title view.
        assertEquals("Which sensor?", (activity.findViewById<android.widget.TextView>(R.id.device_picker_choose_device_title)).text.toString())
        clickFirstRow(level!!)

        // Picking a device, not another level, finishes the picker at once with its result already
        // set.
        assertTrue(activity.isFinishing)
        assertEquals(DevicePickerActivity.DEVICE_PICKER_RESULT_CODE, shadowOf(activity).resultCode)
        val setup = shadowOf(activity).resultIntent
        assertEquals(ISSNewDeviceSetupActivity::class.java.name, setup.component?.className)
        // The result intent opens ISSNewDeviceSetupActivity with onboarding type 236.
        assertEquals(236, setup.getIntExtra(ISSNewDeviceSetupActivity.ONBOARDINGTYPE, 0))
    }

    /** A deeper level stays on screen when the picker is made anew (as on a rotation), over the picker's reload. */
    @Test
    fun aDeeperLevelStaysShownWhenThePickerIsRecreated() {
        Luna.getApp().initToLevel(1)
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devicepicker").put(
            """{"start":{"title":"Add a device","subtitle":"What are you setting up?","options":[{"text":"Sensors","destination":"sensors"}]},
               "sensors":{"title":"Sensors","subtitle":"Which sensor?","options":[{"text":"Door sensor","universalDeviceID":"Fdcbk3Vmq_DPS_1","deviceSetupType":"dps"}]}}"""
                .toRequestBody("application/json".toMediaType())).build()).execute().close()
        val controller = Robolectric.buildActivity(
            DevicePickerActivity::class.java, DevicePickerActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).setup()
        // A lambda, so each call reads the fragment from whichever activity the controller holds
        // at that moment.
        val level = { controller.get().supportFragmentManager.findFragmentById(R.id.device_picker_container) as? DevicePickerFragment }
        waitFor { level()?.adapter?.itemCount == 1 }
        clickFirstRow(level()!!)
        waitFor { level()?.adapter?.deviceList?.firstOrNull()?.text == "Door sensor" }

        // recreate destroys and rebuilds the activity as on a configuration change.
        controller.recreate()
        val viewModel = controller.get().onboardNewDeviceViewModel
        // Waits for the rebuilt activity's reload of the picker to succeed, so the level checked
        // next has outlasted that reload.
        waitFor { viewModel.textOnlyDevicePicker.value is com.brabefen.luna.utils.viewmodel.ViewModelResult.Success }
        waitFor { level()?.adapter?.itemCount == 1 }
        // The deeper level, not the start one, must be the one shown.
        assertEquals("Door sensor", level()!!.adapter.deviceList[0].text)
    }

    @Test
    fun withoutAPickerFromTheCloudNoLevelShows() {
        Luna.getApp().initToLevel(1)
        val activity = Robolectric.buildActivity(
            DevicePickerActivity::class.java, DevicePickerActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).setup().get()
        val viewModel = activity.onboardNewDeviceViewModel
        // Nothing was put at devicepicker, so the load ends in Failure, and on timeout the
        // assertion below reports it.
        waitFor { viewModel.textOnlyDevicePicker.value is com.brabefen.luna.utils.viewmodel.ViewModelResult.Failure }

        assertTrue(viewModel.textOnlyDevicePicker.value is com.brabefen.luna.utils.viewmodel.ViewModelResult.Failure)
        // No fragment is ever placed in the container.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.device_picker_container))
    }
}
