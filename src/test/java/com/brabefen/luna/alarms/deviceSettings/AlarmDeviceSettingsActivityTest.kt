/*
 * Drives AlarmDeviceSettingsActivity under Robolectric against the cloud rule. Each test puts hub,
 * area, device or network records at cloud paths, then starts the activity from an intent holding
 * a default hub with the wanted id and house H1. It moves through the NavHostFragment by calling
 * fragment handlers or tapping texts. Results are read from the shared
 * AlarmDeviceSettingsViewModel, from the nav host's primary fragment, and from the cloud's records
 * after a save. Waits go through idleUntil; the assertion after each wait is what fails when the
 * awaited state never comes.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceActivity
import com.brabefen.luna.alarms.deviceSettings.network.AlarmNetworkSettingsFragment
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.DeviceLocationFragment
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestState
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceViewModel
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import com.brabefen.luna.alarms.data.mapper.toAlarmKeypad
import com.brabefen.luna.alarms.data.mapper.toBreakInSensor
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.data.mapper.toPirAlarmDevice
import com.brabefen.luna.alarms.data.mapper.toSmokeSensor
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.alarms_cameras_common.data.FeatureEnablement
import com.google.gson.JsonObject
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import com.brabefen.luna.system.LunaConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The alarm settings open on the system settings page, which loads the hub's areas and devices, each to its own
 * result; a device chosen there opens its own settings page with the cloud's copy of the device, and a door
 * contact's mode page saves the mode picked to the cloud, as do a motion sensor's sensitivity page and a device's
 * location page, a device's move to another area, a button's use and a siren's volume (each for that device alone);
 * a device's details row shows that device's details, and the hub's network page offers the hub's own subscription page, or none.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDeviceSettingsActivityTest {

    /**
     * Tests put JSON records at paths here before starting the activity, and read saves back with
     * get or a plain GET on baseUrl().
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensOnTheSystemSettingsPageAndLoadsAreasAndDevices() {
        Luna.getApp().initToLevel(1)
        // An empty area list lets the area load succeed; no devices record is put, which is why
        // the devices load is expected to fail.
        cloud.put("alarms/A1/areas", "[]")
        val activity = start()
        assertTrue(navHost(activity).childFragmentManager.primaryNavigationFragment is AlarmSystemSettingsFragment)

        // What the page asks for once it is drawn (Compose may draw late here).
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        // currentHub already holds A1 from the intent built by start().
        viewModel.getAlarmHubDetails(viewModel.currentHub.value.alarmId)
        idleUntil {
            // The two results arrive separately, so the wait needs both before the asserts.
            viewModel.securityAreasProcessingState.value is ViewModelResult.Success &&
                viewModel.allAlarmDevicesProcessingState.value is ViewModelResult.Failure
        }
        assertTrue(viewModel.securityAreasProcessingState.value is ViewModelResult.Success)
        assertTrue(viewModel.allAlarmDevicesProcessingState.value is ViewModelResult.Failure)
    }

    @Test
    fun aDoorContactOpensItsSettingsWithTheCloudsCopy() {
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        // The cloud copy carries another name, Back door, so openDeviceSettings can tell when it
        // has replaced the device passed in.
        val page = openDeviceSettings(contact.toDoorContact(), "alarms/A1/devices/dc-1", Gson().toJson(contact.copy(name = "Back door")))
        assertTrue(page is AlarmDoorContactSettingsFragment)
        assertTrue(texts(page.requireView()).contains("DC0001"))
    }

    @Test
    fun aBreakInSensorOpensItsSettingsAndThenItsSensitivity() {
        val sensor = MockAlarmDevices.breakInSensorDto.copy(alarmId = "A1")
        val page = openDeviceSettings(sensor.toBreakInSensor(), "alarms/A1/devices/bi-1", Gson().toJson(sensor.copy(name = "Back door")))
        assertTrue(page is BreakInSensorSettingsFragment)
        (page as BreakInSensorSettingsFragment).onChangeSensorSensitivity()
        ShadowLooper.idleMainLooper()
        assertTrue(navHost(page.requireActivity() as AlarmDeviceSettingsActivity).childFragmentManager.primaryNavigationFragment
            is BreakInSensorSensitivityFragment)
    }

    @Test
    fun aKeypadOpensItsSettingsWithTheCloudsCopy() {
        val keypad = MockAlarmDevices.alarmKeypadDto.copy(alarmId = "A1")
        val page = openDeviceSettings(keypad.toAlarmKeypad(), "alarms/A1/devices/kp-1", Gson().toJson(keypad.copy(name = "Back door")))
        assertTrue(page is AlarmKeypadSettingsFragment)
        assertTrue(texts(page.requireView()).contains("KP0001"))
    }

    @Test
    fun aMotionSensorOpensItsSettingsWithTheCloudsCopy() {
        val sensor = MockAlarmDevices.pirAlarmDeviceDto.copy(alarmId = "A1")
        val page = openDeviceSettings(sensor.toPirAlarmDevice(), "alarms/A1/devices/pir-1", Gson().toJson(sensor.copy(name = "Back door")))
        assertTrue(page is MotionSensorSettingsFragment)
        assertTrue(texts(page.requireView()).contains("PIR0001"))
    }

    @Test
    fun aSmokeSensorOpensItsSettingsWithTheCloudsCopy() {
        val sensor = MockAlarmDevices.smokeSensorDto.copy(alarmId = "A1")
        val page = openDeviceSettings(sensor.toSmokeSensor(), "alarms/A1/devices/smoke-1", Gson().toJson(sensor.copy(name = "Back door")))
        assertTrue(page is SmokeSensorSettingsFragment)
        assertTrue(texts(page.requireView()).contains("SM0001"))
    }

    @Test
    fun aDoorContactsAwayModeIsSavedToTheCloud() {
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        val page = openDeviceSettings(contact.toDoorContact(), "alarms/A1/devices/dc-1", Gson().toJson(contact.copy(name = "Back door")))
        (page as AlarmDoorContactSettingsFragment).onChangeContactMode(SensorContactMode.AWAY)
        ShadowLooper.idleMainLooper()
        val activity = page.requireActivity() as AlarmDeviceSettingsActivity
        val mode = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(mode is AlarmDoorContactModeFragment)

        // Picking the trigger-alarm option must write PERIMETER as the contact's fullArmMode.
        click(mode.requireView(), activity.getString(R.string.triggerAlarm))
        idleUntil { field("alarms/A1/devices/dc-1", "fullArmMode") == "PERIMETER" }
        assertEquals("PERIMETER", field("alarms/A1/devices/dc-1", "fullArmMode"))
    }

    @Test
    fun aMotionSensorsSensitivityPickedIsSavedToTheCloud() {
        val sensor = MockAlarmDevices.pirAlarmDeviceDto.copy(alarmId = "A1")
        val page = openDeviceSettings(sensor.toPirAlarmDevice(), "alarms/A1/devices/pir-1", Gson().toJson(sensor.copy(name = "Back door")))
        val activity = page.requireActivity() as AlarmDeviceSettingsActivity
        // Tapping the sensitivity row opens the sensitivity page; picking low must store LOW on
        // pir-1.
        click(page.requireView(), activity.getString(R.string.settings_device_sensitivity_title))
        val sensitivity = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(sensitivity is MotionSensorSensitivityFragment)
        click(sensitivity.requireView(), activity.getString(R.string.AA_SYS_LOW))
        idleUntil { field("alarms/A1/devices/pir-1", "sensitivity") == "LOW" }
        assertEquals("LOW", field("alarms/A1/devices/pir-1", "sensitivity"))
        activity.finish()
    }

    @Test
    fun aMotionSensorsChimePickedIsSavedToTheCloud() {
        val sensor = MockAlarmDevices.pirAlarmDeviceDto.copy(alarmId = "A1")
        val page = openDeviceSettings(sensor.toPirAlarmDevice(), "alarms/A1/devices/pir-1", Gson().toJson(sensor.copy(name = "Back door")))
        val activity = page.requireActivity() as AlarmDeviceSettingsActivity
        click(page.requireView(), activity.getString(R.string.setting_chime_title))
        val chime = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(chime is ChangeChimeTonesFragment)
        // The option labelled with sound 3 must store chime as the string "3".
        click(chime.requireView(), activity.getString(R.string.sound_with_id, 3))
        idleUntil { field("alarms/A1/devices/pir-1", "chime") == "3" }
        assertEquals("3", field("alarms/A1/devices/pir-1", "chime"))
        activity.finish()
    }

    @Test
    fun aDoorContactsLocationPickedIsSavedToTheCloud() {
        // start() gives the hub house H1, so the location page reads this house's list, holding
        // one location, Porch.
        cloud.put("houses/H1/locations", """[{"locationID":"L1","locationName":"Porch"}]""")
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        val page = openDeviceSettings(contact.toDoorContact(), "alarms/A1/devices/dc-1", Gson().toJson(contact.copy(name = "Back door")))
        val activity = page.requireActivity() as AlarmDeviceSettingsActivity
        click(page.requireView(), activity.getString(R.string.sensor_information_location))
        val location = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(location is DeviceLocationFragment)
        // The list loads after the page opens; tapping before Porch shows would find nothing.
        idleUntil { "Porch" in texts(location.requireView()) }
        click(location.requireView(), "Porch")
        // Continue saves the picked location by its name.
        click(location.requireView(), activity.getString(R.string.common_button_text_continue))
        idleUntil { field("alarms/A1/devices/dc-1", "location") == "Porch" }
        assertEquals("Porch", field("alarms/A1/devices/dc-1", "location"))
        activity.finish()
    }

    @Test
    fun aDoorContactsNameRowOpensItsNameForEditing() {
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        // An empty devices list lets the devices load succeed, which the wait below needs.
        cloud.put("alarms/A1/devices", "[]")
        val page = openDeviceSettings(contact.toDoorContact(), "alarms/A1/devices/dc-1", Gson().toJson(contact.copy(name = "Back door")))
        val activity = page.requireActivity() as AlarmDeviceSettingsActivity
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        // The page shows once the hub's devices are loaded, as the system settings page asks for them.
        viewModel.getAlarmHubDetails("A1")
        idleUntil { viewModel.allAlarmDevicesProcessingState.value is ViewModelResult.Success }
        (page as AlarmDoorContactSettingsFragment).navigateToEditDeviceName()
        ShadowLooper.idleMainLooper()
        val edit = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(edit is EditDeviceNameFragment)
        // The name field is the node that accepts SetText; it must show the cloud's name, not the
        // name of the device passed in.
        val field = nodes(edit.requireView()).first { SemanticsActions.SetText in it.config }
        assertEquals("Back door", field.config[SemanticsProperties.EditableText].text)
        activity.finish()
    }

    @Test
    fun theHubOpensItsSettingsAndItsSchedules() {
        val hub = openHubSettings()
        // The schedules row opens its list, recognised by its description text.
        click(hub.requireView(), hub.getString(R.string.schedules))
        val intro = hub.getString(R.string.schedule_list_description)
        idleUntil { texts(hub.requireView()).contains(intro) }
        assertTrue(texts(hub.requireView()).contains(intro))
        hub.requireActivity().finish()
    }

    @Test
    fun theHubsGeofenceOpensOnTheHouseLocationWhenNoneIsStored() {
        val hub = openHubSettings()
        click(hub.requireView(), hub.getString(R.string.geofence_configure))
        // Robolectric records the started intent instead of launching it, so the test finishes the
        // settings and builds the geofence activity from that intent itself.
        val intent = shadowOf(hub.requireActivity()).nextStartedActivity
        assertEquals(AlarmGeoFenceActivity::class.java.name, intent.component?.className)
        hub.requireActivity().finish()

        val geofence = Robolectric.buildActivity(AlarmGeoFenceActivity::class.java, intent).setup().get()
        val state = ViewModelProvider(geofence)[AlarmGeoFenceViewModel::class.java].geoFenceUiState
        idleUntil { state.value.updatingGeofenceSettings == UpdatingGeofenceSettings.LOADED }
        assertEquals(UpdatingGeofenceSettings.LOADED, state.value.updatingGeofenceSettings)
        // No house location is stored, so the page starts in editing mode.
        assertTrue(state.value.storedHouseLocation == null && state.value.editingLocation)
        geofence.finish()
    }

    @Test
    fun aDoorContactsTestPutsTheHubInTestModeAndEndsIt() {
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = "A1")
        val page = openDeviceSettings(contact.toDoorContact(), "alarms/A1/devices/dc-1", Gson().toJson(contact.copy(name = "Back door")))
        (page as AlarmDoorContactSettingsFragment).onTestDeviceSignal()
        val intent = shadowOf(page.requireActivity()).nextStartedActivity
        page.requireActivity().finish()

        val test = Robolectric.buildActivity(AlarmDeviceTestActivity::class.java, intent).setup().get()
        click(test.window.decorView, test.getString(R.string.alarm_device_test_start))
        // Once the result is SENT, the hub's testmode record holds true and the device's test
        // record names the contact's server type.
        idleUntil { test.viewModel.state.value.testResult == AlarmDeviceTestState.TestResult.SENT }
        assertTrue(cloud.get("alarms/A1/testmode").contains("true"))
        assertTrue(cloud.get("alarms/A1/devices/dc-1/test").contains("indoor_contact"))
        // Done must turn test mode off again.
        click(test.window.decorView, test.getString(R.string.done))
        idleUntil { cloud.get("alarms/A1/testmode").contains("false") }
        assertTrue(cloud.get("alarms/A1/testmode").contains("false"))
    }

    @Test
    fun theHubsNetworkPageShowsItsConnectionAndItsWifi() {
        // A Wi-Fi network record with SSID Home and signal level 3.
        cloud.put("alarms/A1/network", """{"primaryConnection": "WIFI", "ipAddress": "10.0.0.7", "wifiConfigured": true,
            "cellConfigured": false, "wifiSsid": "Home", "wifiSignalLevel": "3", "gsmInfo": {}}""")
        val hub = openHubSettings()
        click(hub.requireView(), hub.getString(R.string.alarm_network_settings_title))
        val activity = hub.requireActivity() as AlarmDeviceSettingsActivity
        // The page counts as loaded once the IP address from this record shows.
        idleUntil { texts(activity.window.decorView).contains("10.0.0.7") }
        assertTrue(navHost(activity).childFragmentManager.primaryNavigationFragment is AlarmNetworkSettingsFragment)
        click(activity.window.decorView, activity.getString(R.string.wifiSettings))
        idleUntil { texts(activity.window.decorView).contains(activity.getString(R.string.wifiPassword)) }
        // Here Home is the Wi-Fi SSID, not an area name.
        assertTrue(texts(activity.window.decorView).contains("Home"))
        activity.finish()
    }

    @Test
    fun theHubsWifiPageTitlesItsSignalLevelAsTheSignalStrength() {
        cloud.put("alarms/A1/network", """{"primaryConnection": "WIFI", "ipAddress": "10.0.0.7", "wifiConfigured": true,
            "cellConfigured": false, "wifiSsid": "Home", "wifiSignalLevel": "3", "gsmInfo": {}}""")
        val hub = openHubSettings()
        click(hub.requireView(), hub.getString(R.string.alarm_network_settings_title))
        val activity = hub.requireActivity() as AlarmDeviceSettingsActivity
        idleUntil { texts(activity.window.decorView).contains("10.0.0.7") }
        click(activity.window.decorView, activity.getString(R.string.wifiSettings))
        idleUntil { texts(activity.window.decorView).contains(activity.getString(R.string.wifiPassword)) }
        // The Wi-Fi page labels the record's signal level with the signal strength title.
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.settings_device_details_signal_strength_title)))
        activity.finish()
    }

    @Test
    fun theHubsChimeVolumePickedIsSavedToTheCloud() {
        // A full hub record under A1, so the volume change has a record to save into.
        cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1")))
        val hub = openHubSettings()
        click(hub.requireView(), hub.getString(R.string.alarm_hub_chime_volume))
        val activity = hub.requireActivity() as AlarmDeviceSettingsActivity
        val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(page is AlarmHubVolumeFragment)
        click(page.requireView(), activity.getString(R.string.high_volume_text))
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        // The view model's hub shows the change first; the cloud's hub record must then hold HIGH
        // as chimeVolume.
        idleUntil { viewModel.currentHub.value.chimeVolume == AlarmDeviceVolume.HIGH }
        assertEquals("HIGH", JsonParser.parseString(cloud.get("alarms/A1")).asJsonObject.get("chimeVolume").asString)
        activity.finish()
    }

    @Test
    fun aDoorContactMovedToAnotherAreaIsSavedToTheCloudForItAlone() {
        val area = MockAlarmDevices.mockSecurityArea.areaId
        // Two contacts with distinct ids, serials and names; the second, Back door, is opened.
        val activity = openFromTheSystemPage("Back door",
            device(MockAlarmDevices.doorContactDto, "dc-1", "DC0001", "Front door"),
            device(MockAlarmDevices.doorContactDto, "dc-2", "DC0002", "Back door"))
        val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(page is AlarmDoorContactSettingsFragment)
        val row = activity.getString(R.string.sensor_information_attached_area)
        // Home, the device's current area, shows once the areas and the device are loaded.
        idleUntil { "Home" in texts(page.requireView()) }
        click(page.requireView(), row)
        val picker = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(picker is ChangeSecurityAreaSettingsFragment)
        click(picker.requireView(), "Upstairs")
        click(picker.requireView(), activity.getString(R.string.confirm))
        // Only dc-2 moves to ar2, the Upstairs area; dc-1 keeps its original area.
        idleUntil { areaIds("alarms/A1/devices/dc-2") == listOf("ar2") }
        assertEquals(listOf("ar2"), areaIds("alarms/A1/devices/dc-2"))
        assertEquals(listOf(area), areaIds("alarms/A1/devices/dc-1"))
        activity.finish()
    }

    @Test
    fun aSmokeSensorsDetailsRowShowsThatSensorsDetails() {
        // Two smoke sensors; the details page must show the second one's name and serial, not the
        // first one's.
        val activity = openFromTheSystemPage("Garage smoke",
            device(MockAlarmDevices.smokeSensorDto, "smoke-1", "SM0001", "Kitchen smoke"),
            device(MockAlarmDevices.smokeSensorDto, "smoke-2", "SM0002", "Garage smoke"))
        val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(page is SmokeSensorSettingsFragment)
        click(page.requireView(), activity.getString(R.string.camera_setting_section_header))
        val details = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(details is DeviceDetailsFragment)
        assertTrue(texts(details.requireView()).containsAll(listOf("Garage smoke", "SM0002")))
        activity.finish()
    }

    @Test
    fun aButtonsUsePickedIsSavedToTheCloudForItAlone() {
        val activity = openFromTheSystemPage("Door button",
            device(MockAlarmDevices.buttonDto, "btn-1", "BT0001", "Panic button"),
            device(MockAlarmDevices.buttonDto, "btn-2", "BT0002", "Door button"))
        val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(page is ButtonSettingsFragment)
        // Tapping the doorbell notification use must clear panicAlarmEnabled on btn-2 only, while
        // btn-1 keeps true.
        click(page.requireView(), activity.getString(R.string.doorbell_button_notification))
        idleUntil { field("alarms/A1/devices/btn-2", "panicAlarmEnabled") == "false" }
        assertEquals("false", field("alarms/A1/devices/btn-2", "panicAlarmEnabled"))
        assertEquals("true", field("alarms/A1/devices/btn-1", "panicAlarmEnabled"))
        activity.finish()
    }

    @Test
    fun aSirensVolumePickedIsSavedToTheCloudForItAlone() {
        // A siren record made from the smoke sensor JSON, with its type set to the internal
        // siren's server string and its volume to HIGH; device() copies it for each of the two
        // ids.
        val siren = Gson().toJsonTree(MockAlarmDevices.smokeSensorDto).asJsonObject.apply {
            addProperty("type", AAEDeviceType.toServerString(AAEDeviceType.INTERNAL_SIREN))
            addProperty("volume", "HIGH")
        }
        val activity = openFromTheSystemPage("Attic siren",
            device(siren, "siren-1", "SI0001", "Hall siren"), device(siren, "siren-2", "SI0002", "Attic siren"))
        val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        assertTrue(page is SirenSettingsFragment)
        // Low volume must reach siren-2 alone; siren-1 stays at HIGH.
        click(page.requireView(), activity.getString(R.string.low_volume_text))
        idleUntil { field("alarms/A1/devices/siren-2", "volume") == "LOW" }
        assertEquals("LOW", field("alarms/A1/devices/siren-2", "volume"))
        assertEquals("HIGH", field("alarms/A1/devices/siren-1", "volume"))
        activity.finish()
    }

    /** Two hubs' plans open each its own page; between them, a hub the cloud offers none (monitored already) opens none. */
    @Test
    fun eachHubsNetworkPagePlansOpenItsOwnSubscriptionPageOrNone() {
        // A signed-in user, whom the cloud gives a token for the subscription page.
        val signUp = Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
        // The sign-up's accessToken goes into the app config, so the subscription page URL can
        // carry a token.
        LunaConfig.getConfig().accessToken = OkHttpClient().newCall(signUp.build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject["accessToken"].asString }
        // A3, the monitored hub, sits between the other two, so a URL left over from A1 must not
        // reach it, and A2 must get its own.
        for ((id, serial, monitored) in listOf(Triple("A1", "HUB0001", false), Triple("A3", "HUB0003", true), Triple("A2", "HUB0002", false))) {
            cloud.put("alarms/$id", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = id, serial = serial,
                featureEnablements = listOf(FeatureEnablement.Monitoring).filter { monitored })))
            val hub = openHubSettings(id)
            click(hub.requireView(), hub.getString(R.string.alarm_network_settings_title))
            val activity = hub.requireActivity() as AlarmDeviceSettingsActivity
            val page = navHost(activity).childFragmentManager.primaryNavigationFragment!!
            val asked = ViewModelProvider(page)[SubscriptionViewModel::class.java].subscriptionViewState
            // Waits for the subscription state and for the shared URL to match the hub: non-empty
            // for an unmonitored hub, empty for the monitored one.
            idleUntil { asked.value != null && SubscriptionsEventBus.fullSubscriptionsUrl.value.isNotEmpty() != monitored }
            click(activity.window.decorView, activity.getString(R.string.alarm_network_plans))
            // Drains every started intent until null and keeps the URL extra of the first one for
            // PremiumWebviewActivity.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == PremiumWebviewActivity::class.java.name }?.getStringExtra("com.brabefen.luna.url")
            if (monitored) assertEquals(null, opened)
            else assertTrue("$opened", opened!!.startsWith(cloud.baseUrl() + "subscriptions/monitoring/$serial?token="))
            activity.finish()
        }
    }

    /** [dto] as the cloud's JSON, with its own id, serial number and name. */
    private fun device(dto: Any, id: String, serial: String, name: String) =
        (dto as? JsonObject ?: Gson().toJsonTree(dto).asJsonObject).deepCopy().apply {
            // A JsonObject is used as given, and any other DTO goes through Gson. deepCopy matters
            // because the same object is passed twice; without it, the second call's id, serial
            // and name would overwrite the first's.
            addProperty("_id", id); addProperty("alarmID", "A1"); addProperty("serialNumber", serial); addProperty("name", name)
        }

    /**
     * Puts hub A1 with two areas ("Home" and "Upstairs") and [devices] on the cloud, opens the settings and taps the
     * device named [name] on the system settings page; returns once its page has the cloud's copy.
     */
    private fun openFromTheSystemPage(name: String, vararg devices: JsonObject): AlarmDeviceSettingsActivity {
        Luna.getApp().initToLevel(1)
        val home = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        // Upstairs is a copy of Home with id ar2 and the hub's second firmware area.
        val upstairs = home.copy(areaId = "ar2", name = "Upstairs", hubFirmwareAreaId = AreaId.AREA_2)
        // The hub lists both area ids, so both areas are offered on the pages.
        cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", areas = listOf(home.areaId, "ar2"))))
        cloud.put("alarms/A1/areas", Gson().toJson(listOf(home, upstairs)))
        cloud.put("alarms/A1/devices", Gson().toJson(devices.toList()))
        // Each device also sits at its own path, which its page loads after it is tapped.
        devices.forEach { cloud.put("alarms/A1/devices/" + it.get("_id").asString, it.toString()) }
        val activity = start()
        val system = navHost(activity).childFragmentManager.primaryNavigationFragment!!
        // The device list shows only after loading; tapping earlier would find nothing.
        idleUntil { name in texts(system.requireView()) }
        click(system.requireView(), name)
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        // Waits for both the device's cloud copy and navigation away from the system page; !==
        // compares fragment identity.
        idleUntil { viewModel.currentDevice.value.name == name && navHost(activity).childFragmentManager.primaryNavigationFragment !== system }
        assertEquals(name, viewModel.currentDevice.value.name)
        return activity
    }

    /** Opens the settings of hub [id] and picks the hub on the system settings page. */
    private fun openHubSettings(id: String = "A1"): AlarmHubSettingsFragment {
        Luna.getApp().initToLevel(1)
        cloud.put("alarms/$id/areas", "[]")
        val activity = start(id)
        val system = navHost(activity).childFragmentManager.primaryNavigationFragment as AlarmSystemSettingsFragment
        // Clicking a default hub with this id and house H1 opens the hub's settings page; the wait
        // is for that page's view.
        system.onAlarmDeviceClicked(AlarmHub.default().copy(ID = id, houseId = "H1"))
        idleUntil { navHost(activity).childFragmentManager.primaryNavigationFragment?.view != null }
        return navHost(activity).childFragmentManager.primaryNavigationFragment as AlarmHubSettingsFragment
    }

    /** Opens the settings, picks [device] on the system settings page and waits for the cloud's copy (named "Back door"). */
    private fun openDeviceSettings(device: AlarmDevice, path: String, cloudCopy: String): Fragment {
        Luna.getApp().initToLevel(1)
        cloud.put("alarms/A1/areas", "[]")
        // The copy at path is what the device page loads after the click.
        cloud.put(path, cloudCopy)
        val activity = start()
        val system = navHost(activity).childFragmentManager.primaryNavigationFragment as AlarmSystemSettingsFragment
        system.onAlarmDeviceClicked(device)
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        idleUntil { viewModel.currentDevice.value.name == "Back door" }
        assertEquals("Back door", viewModel.currentDevice.value.name)
        return navHost(activity).childFragmentManager.primaryNavigationFragment!!
    }

    private fun start(id: String = "A1"): AlarmDeviceSettingsActivity {
        // The intent carries a default hub with only its id and house H1 set; house paths such as
        // houses/H1/locations rely on H1.
        val intent = AlarmDeviceSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), AlarmHub.default().copy(ID = id, houseId = "H1"))
        return Robolectric.buildActivity(AlarmDeviceSettingsActivity::class.java, intent).setup().get()
    }

    private fun navHost(activity: AlarmDeviceSettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment

    /**
     * Up to 300 rounds of 10 ms looper idling plus a 5 ms sleep, about 4.5 s; it returns silently
     * when time runs out.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (done()) break
            Thread.sleep(5)
        }
    }

    /**
     * The device record's areaIDs array as strings.
     */
    private fun areaIds(path: String): List<String> =
        JsonParser.parseString(cloud.get(path)).asJsonObject.getAsJsonArray("areaIDs").map { it.asString }

    private fun field(path: String, name: String): String? {
        // A plain GET on the cloud's URL that returns null when the field is missing; asString
        // turns booleans and numbers into strings such as "false" or "3".
        val body = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path).build()).execute().use { it.body!!.string() }
        return JsonParser.parseString(body).asJsonObject.get(name)?.asString
    }

    private fun click(root: View, text: String) {
        // Fully qualified so that the shared top-level click is called, not this method itself;
        // the looper is then idled so the tap's effects run.
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
