/*
 * Exercises the security area pages of AlarmDeviceSettingsActivity under Robolectric, with hub
 * A1's areas and devices put on the CloudApiRule cloud before the activity opens. `openHome` puts
 * the areas and opens the activity on its list of areas; `openAreaSettings` then clicks into one
 * area and waits for the devices to load. Pages are read through a lambda over the nav host's
 * primary fragment. The local `click` and `type` idle the main looper after each action, so the
 * next line sees the page it led to. Results are checked by reading the cloud back, either with
 * `cloud.get` or with the plain GET in `sound`.
 */
package com.brabefen.luna.alarms.security_areas

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.alarms.data.dto.devices.SecurityAreaDto
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.nodes
import com.brabefen.luna.texts
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The security area pages, from the alarm settings opened on the hub's areas as the alarm dashboard opens them: an
 * area's settings and the pages its rows open (sounds, modes, sensors, removal), and the creation of an area.
 */
@RunWith(RobolectricTestRunner::class)
class SecurityAreaSettingsFragmentTest {

    /**
     * Each test gets a new rule, so the areas and devices put on it never carry into the next
     * test.
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun anAreaOpensItsSettingsAndSavesItsDisarmConfirmationVolume() {
        // alarmId "A1" makes the area's record match the "alarms/A1/..." paths that openHome puts.
        val area = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        val page = openAreaSettings(area)
        click(page().requireView(), activity.getString(R.string.disarm_confirmation))
        assertTrue(page() is VolumeSettingsFragment)
        click(page().requireView(), activity.getString(R.string.low_volume_text))
        // The volume is saved asynchronously, so the cloud is polled until unsetConfirmationSound
        // reads "LOW"; on timeout the assertion reports it.
        idleUntil { sound(area.areaId, "unsetConfirmationSound") == "LOW" }
        assertEquals("LOW", sound(area.areaId, "unsetConfirmationSound"))
    }

    @Test
    fun theHomeModeRowsOpenItsConfirmationAndEntryDelaySounds() {
        val area = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        val page = openAreaSettings(area)
        click(page().requireView(), activity.getString(R.string.mode_Home))
        assertTrue(page() is ModeSettingsFragment)
        click(page().requireView(), activity.getString(R.string.activate_mode_title))
        click(page().requireView(), activity.getString(R.string.high_volume_text))
        // The Home mode's confirmation volume is saved under partsetConfirmationSound.
        idleUntil { sound(area.areaId, "partsetConfirmationSound") == "HIGH" }
        assertEquals("HIGH", sound(area.areaId, "partsetConfirmationSound"))

        // Goes back to the mode page to open its entry delay row next.
        page().findNavController().popBackStack()
        ShadowLooper.idleMainLooper()
        click(page().requireView(), activity.getString(R.string.add_delay_title))
        click(page().requireView(), activity.getString(R.string.high_volume_text))
        idleUntil { sound(area.areaId, "partsetEntryDelaySound") == "HIGH" }
        assertEquals("HIGH", sound(area.areaId, "partsetEntryDelaySound"))
    }

    @Test
    fun theSensorsRowListsTheAreasSensors() {
        // The devices list is put before the settings open, because the settings read the devices
        // only as they open.
        cloud.put("alarms/A1/devices", Gson().toJson(listOf(MockAlarmDevices.doorContactDto.copy(alarmId = "A1"))))
        val page = openAreaSettings(MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1"))
        click(page().requireView(), activity.getString(R.string.area_settings_sensors))
        assertTrue(page() is SensorsFragment)
        // The door contact is listed by its name.
        assertTrue(texts(page().requireView()).contains("Front door"))
    }

    @Test
    fun theFirstAreaWithoutSensorsShowsItHasNone() {
        // With no devices, the mock area opens NoSensorsFragment; the next test differs only in
        // using a second area and gets a removal page instead.
        cloud.put("alarms/A1/devices", "[]")
        val page = openAreaSettings(MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1"))
        click(page().requireView(), activity.getString(R.string.area_settings_sensors))
        assertTrue(page() is NoSensorsFragment)
    }

    @Test
    fun anotherAreaWithoutSensorsIsRemovedFromItsSensorsRow() {
        // A second area on firmware slot AREA_2, named Garage; openHome puts it as the hub's only
        // area.
        val area = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1", areaId = "area-2", hubFirmwareAreaId = AreaId.AREA_2, name = "Garage")
        cloud.put("alarms/A1/devices", "[]")
        val page = openAreaSettings(area)
        click(page().requireView(), activity.getString(R.string.area_settings_sensors))
        assertTrue(page() is RemoveAreaNoSensorsFragment)
        click(page().requireView(), activity.getString(R.string.security_system_settings_remove))
        idleUntil { page() is SecurityAreaHomeFragment }
        assertTrue(page() is SecurityAreaHomeFragment)
        // Garage was the only area put, so removing it leaves an empty list.
        assertEquals("[]", cloud.get("alarms/A1/areas"))
    }

    @Test
    fun anAreaWithSensorsIsRemovedWithThemMovedToTheAreaPicked() {
        // The garage is opened with Home as the other area, so Home can be picked as the place for
        // the garage's sensors.
        val (home, garage) = twoAreasWithTheDoorInTheGarage()
        val page = openAreaSettings(garage, home)
        click(page().requireView(), activity.getString(R.string.security_system_settings_remove))
        assertTrue(page() is SelectSecurityAreaFragment)
        click(page().requireView(), home.name)
        assertTrue(page() is RemoveAreaFragment)
        click(page().requireView(), activity.getString(R.string.security_system_settings_remove))
        idleUntil { page() is SecurityAreaHomeFragment }
        // Only Home is left in the areas list, and the door's areaIDs now hold only Home's ID.
        assertEquals(listOf(home.areaId), JsonParser.parseString(cloud.get("alarms/A1/areas")).asJsonArray.map { it.asJsonObject.get("_id").asString })
        assertEquals(listOf(home.areaId), doorAreaIds())
    }

    @Test
    fun theSensorsPickedOnTheSensorsPageMoveToTheAreaPicked() {
        val (home, garage) = twoAreasWithTheDoorInTheGarage()
        val page = openAreaSettings(garage, home)
        click(page().requireView(), activity.getString(R.string.area_settings_sensors))
        // The assignment row opens a page for choosing which sensors to move.
        click(page().requireView(), activity.getString(R.string.area_assignment))
        assertTrue(page() is MoveSensorsSelectionFragment)
        click(page().requireView(), "Front door")
        click(page().requireView(), activity.getString(R.string.next))
        click(page().requireView(), home.name)
        // Picking Home as the target saves the move and returns to the areas list.
        idleUntil { page() is SecurityAreaHomeFragment }
        assertEquals(listOf(home.areaId), doorAreaIds())
    }

    @Test
    fun anAreaIsCreatedFromTheIntroductionWithTheSensorsPickedForIt() {
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        cloud.put("alarms/A1/devices", Gson().toJson(listOf(contact)))
        cloud.put("alarms/A1/devices/${contact.id}", Gson().toJson(contact))
        // Only the mock area exists before the new one is created.
        val page = openHome(MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1"))
        // The "learn more" link opens the introduction, and creation starts from there.
        click(page().requireView(), activity.getString(R.string.learn_more))
        assertTrue(page() is SecurityAreasIntroductionFragment)
        click(page().requireView(), activity.getString(R.string.create_a_security_area))
        assertTrue(page() is NameSecurityAreaFragment)
        type(page().requireView(), "Garage")
        click(page().requireView(), activity.getString(R.string.next))
        assertTrue(page() is SelectSensorsFragment)
        idleUntil { texts(page().requireView()).contains("Front door") }
        click(page().requireView(), "Front door")
        click(page().requireView(), activity.getString(R.string.create_a_security_area))
        idleUntil { page() is SecurityAreaHomeFragment }
        // `single` throws unless exactly one area is named Garage.
        val garage = JsonParser.parseString(cloud.get("alarms/A1/areas")).asJsonArray.map { it.asJsonObject }.single { it.get("name").asString == "Garage" }
        // The new area is given firmware slot AREA_2.
        assertEquals("AREA_2", garage.get("hubFirmwareAreaID").asString)
        val areaIds = JsonParser.parseString(cloud.get("alarms/A1/devices/${contact.id}")).asJsonObject.getAsJsonArray("areaIDs")
        // The contact's areaIDs are replaced by just the new area's ID.
        assertEquals(listOf(garage.get("_id").asString), areaIds.map { it.asString })
    }

    @Test
    fun aNewAreaCantTakeTheNameOfAnother() {
        val page = openHome(MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1"))
        click(page().requireView(), activity.getString(R.string.create_a_security_area))
        // The message must show right after typing, before Next is clicked.
        type(page().requireView(), "Home")
        assertTrue(texts(page().requireView()).contains(activity.getString(R.string.name_already_exists)))
    }

    /**
     * Set by openHome, which every test calls; closeActivity throws if the activity was never
     * opened.
     */
    private lateinit var controller: ActivityController<AlarmDeviceSettingsActivity>
    /**
     * A getter, so it always reads whichever controller openHome set last.
     */
    private val activity get() = controller.get()

    @After
    fun closeActivity() {
        // After each test the activity is paused, stopped and destroyed, in that order.
        controller.pause().stop().destroy()
    }

    /** The hub's first area and a garage area that holds the front door. */
    private fun twoAreasWithTheDoorInTheGarage(): Pair<SecurityAreaDto, SecurityAreaDto> {
        val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        val garage = home.copy(areaId = "area-2", hubFirmwareAreaId = AreaId.AREA_2, name = "Garage")
        // The door contact belongs to the garage only.
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1", areaId = listOf(garage.areaId))
        cloud.put("alarms/A1/devices", Gson().toJson(listOf(contact)))
        cloud.put("alarms/A1/devices/${contact.id}", Gson().toJson(contact))
        // Home's own record is put here because openAreaSettings(garage, home) puts a single
        // record only for the garage.
        cloud.put("alarms/A1/areas/${home.areaId}", Gson().toJson(home))
        return home to garage
    }

    /**
     * Reads the areaIDs of the door contact's record, which is stored under "dc-1".
     */
    private fun doorAreaIds() =
        JsonParser.parseString(cloud.get("alarms/A1/devices/dc-1")).asJsonObject.getAsJsonArray("areaIDs").map { it.asString }

    /** Opens the alarm settings on the hub's areas, [area] and [others], as the alarm dashboard does. */
    private fun openHome(area: SecurityAreaDto, vararg others: SecurityAreaDto): () -> Fragment {
        Luna.getApp().initToLevel(1)
        // The list holds every area; below, only the first area gets its own record.
        cloud.put("alarms/A1/areas", Gson().toJson(listOf(area) + others))
        cloud.put("alarms/A1/areas/${area.areaId}", Gson().toJson(area))
        val intent = AlarmDeviceSettingsActivity.createIntent(
            ApplicationProvider.getApplicationContext(), AlarmHub.default().copy(ID = "A1"), area.toSecurityArea()
        )
        // The activity opens on the first area's settings graph, as the dashboard opens it.
        controller = Robolectric.buildActivity(AlarmDeviceSettingsActivity::class.java, intent).setup()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment
        val page = { navHost.childFragmentManager.primaryNavigationFragment as Fragment }
        // The areas list must be showing right after setup.
        assertTrue(page() is SecurityAreaHomeFragment)
        // Waits for the area's name to appear, so callers can click it straight away.
        idleUntil { texts(page().requireView()).contains(area.name) }
        return page
    }

    /** Opens the settings of [area] from the hub's areas. */
    private fun openAreaSettings(area: SecurityAreaDto, vararg others: SecurityAreaDto): () -> Fragment {
        val page = openHome(area, *others)
        click(page().requireView(), area.name)
        assertTrue(page() is SecurityAreaSettingsFragment)
        // The sensors row goes by the area's devices, which the settings read when they open.
        val viewModel = ViewModelProvider(activity)[SecurityAreasViewModel::class.java]
        // The wait ends once loading has either succeeded or failed, because the sensors row
        // chooses its page from that result.
        idleUntil { viewModel.devicesViewState.value !is ViewModelResult.Processing }
        return page
    }

    private fun sound(areaId: String, key: String): String? {
        // A plain GET with no token header; `!!` throws if the response has no body.
        val body = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "alarms/A1/areas/$areaId").build()).execute()
            .use { it.body!!.string() }
        // Returns null when the record has no such key.
        return JsonParser.parseString(body).asJsonObject.get(key)?.asString
    }

    private fun idleUntil(done: () -> Boolean) {
        // Up to 300 rounds, each idling 10 ms of looper time and then sleeping 5 ms; it never
        // fails by itself, so callers' assertions report a timeout.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (done()) break
            Thread.sleep(5)
        }
    }

    private fun type(root: View, text: String) {
        // Only the first editable field is typed into.
        nodes(root).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    private fun click(root: View, text: String) {
        // Calls the shared click by its full name, because this private function has the same
        // name.
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
