/*
 * Robolectric tests that store a camera row, open the settings activity on it through
 * openSettings, and then drive the Compose screen by tapping texts found across all windows.
 * Between steps they advance the main looper until an expected text or view-model state appears.
 * Assertions check the view model's state values, rows in the DBFlow or Room databases, or JSON
 * read back from the cloud rule over HTTP with getFromCloud and putToCloud. openSettings must run
 * first, since it records the id that removeStoredCameras deletes and sets activity, which
 * tapMiddle and the teardown use.
 */
package com.brabefen.luna.cameras.settings

import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceRepository
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyGeofenceNotificationMode
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceActionEntity
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.cameras.settings.viewmodel.extractSettings
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.waitUntil
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.brabefen.luna.cameras.onboarding.CameraOnboardActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The camera settings screen shows the stored camera it was opened for, and saves settings through the cloud (one on its own screen). */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsActivityTest {

    /**
     * Tests read and write through its baseUrl(); calling stop() mid-test makes the app's later
     * cloud requests fail, which is how the failure paths are reached.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Set by openSettings so teardown can finish the activity and tapMiddle can find its window;
     * it stays null when a test never opened settings.
     */
    private var activity: CameraSettingsActivity? = null
    /**
     * Ids of every camera row stored by openSettings in the current test, deleted one at a time
     * after it.
     */
    private val saved = mutableListOf<String>()

    /** The cameras a test stored are gone for the next test, whatever this one did with them. */
    @After
    fun removeStoredCameras() {
        // The safe call skips finishing when the test failed before openSettings set an activity.
        activity?.finish()
        // Deletes by doorbellID, so an id recorded twice is deleted twice, the second delete
        // matching nothing; a row already removed by the test, such as D7, is also no error.
        saved.forEach { id -> Delete().from(DoorbellData::class.java).where(DoorbellData_Table.doorbellID.eq(id)).executeUpdateDelete() }
    }

    /** Opens the settings of camera [id]: D1 for tests that keep it, a camera of its own for a test that removes it. */
    private fun openSettings(id: String = "D1", serial: String = "x4PORCH"): CameraSettingsViewModel {
        Luna.getApp().initToLevel(1)
        // The same settings JSON goes into both the DTO and the stored DoorbellData, so the screen
        // and the stored row start alike; showsTheStoredCamera expects this data to hold a speaker
        // volume of 5.
        val settings = JsonParser.parseString(EagleSettingsDto.VALID_DUMMY_DATA).asJsonObject
        val camera = Doorbell(DoorbellDto(serial, id, null, settings = settings, name = "Porch", houseID = "H1"))
        DoorbellData(camera, settings).save()
        // Recorded right after saving, so teardown removes the row even when building the activity
        // below throws.
        saved += id
        val intent = CameraSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), camera)
        // setup() takes the activity through create, start and resume, so its Compose content is
        // in a window before any node lookup.
        val activity = Robolectric.buildActivity(CameraSettingsActivity::class.java, intent).setup().get()
        this.activity = activity
        val vm = ViewModelProvider(activity)[CameraSettingsViewModel::class.java]
        // Blocks until the camera state is a success, which lets callers read successOrNull() with
        // !!.
        waitUntil(250) { vm.cameraViewState.value.successOrNull() != null }
        return vm
    }

    @Test
    fun showsTheStoredCamera() {
        val shown = openSettings().cameraViewState.value.successOrNull()!!
        assertEquals("Porch", shown.camera.name)
        assertEquals(5, shown.settings?.device?.speakerVolume)
    }

    @Test
    fun aSavedVolumeIsShownAndAFailedOneIsNot() {
        val vm = openSettings()
        vm.setSpeakerVolume(8)
        waitUntil(250) { vm.changeIntSettingViewState.value.isSavedSuccessfully != null }
        // A successful save sets the flag to true and updates the camera state, so the volume goes
        // from 5 to 8.
        assertTrue(vm.changeIntSettingViewState.value.isSavedSuccessfully!!)
        assertEquals(8, vm.cameraViewState.value.extractSettings()?.device?.speakerVolume)

        // Resets the saved flag to null, so the wait below sees the outcome of the second save
        // rather than the first.
        vm.clearChangeSaved()
        // With the cloud stopped, saving 2 fails: the flag turns false and the setting's value
        // stays at the last saved value, 8.
        cloud.stop()
        vm.setSpeakerVolume(2)
        waitUntil(250) { vm.changeIntSettingViewState.value.isSavedSuccessfully != null }
        assertFalse(vm.changeIntSettingViewState.value.isSavedSuccessfully!!)
        assertEquals(8, vm.changeIntSettingViewState.value.value)
    }

    /** Every window's Compose nodes: the screen's and those of a dialog over it. */
    private fun screen(): List<SemanticsNode> {
        val windows = WindowManagerGlobal.getInstance()
        // The dialog's nodes are added after the window roots, so they come last in the list, and
        // click, which takes the last match, prefers them.
        return windows.viewRootNames.flatMap { name -> nodes(windows.getRootView(name)) } +
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { nodes(it) }.orEmpty()
    }

    /**
     * Every Text entry of every node is included, so a node with several texts adds each of them
     * and a node without Text adds nothing.
     */
    private fun texts(): List<String> =
        screen().flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { text -> text.text } }

    /** Taps the last shown [text] that something takes a tap on (a title over the same text takes none). */
    private fun click(text: String) {
        // Each node whose text matches exactly is walked up through its parents to the first one
        // with OnClick; the last such node wins, and last() throws, failing the test, when no
        // match is clickable.
        val node = screen().filter { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }.mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        // The semantics action is invoked directly, not through touch events, so where the node
        // sits on screen does not matter.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Runs the main looper a frame at a time (never until idle, as a spinner would keep it busy) until [done]. */
    private fun stepUntil(done: () -> Boolean) {
        // At most 2,000 steps of 16 ms of looper time, about 32 s, each followed by a 2 ms real
        // sleep that gives work on other threads time to progress; if done() never holds, it
        // returns without failing.
        repeat(2_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    private fun runUntilShown(text: String) {
        stepUntil { text in texts() }
        // Asserts again because stepUntil returns silently on timeout; the message lists every
        // text that was shown.
        assertTrue("no \"$text\" in ${texts()}", text in texts())
    }

    @Test
    fun aNotificationModeChosenOnItsScreenIsSaved() {
        val vm = openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.notification_modes))
        runUntilShown(context.getString(R.string.settings_camera_notification_mode_rich))
        click(context.getString(R.string.settings_camera_notification_mode_rich))
        // The outcome is checked on the view model's settings, not on the screen.
        waitUntil(250) { vm.cameraViewState.value.extractSettings()?.notification?.notificationMode == EagleSettings.NotificationMode.RICH }

        assertEquals(EagleSettings.NotificationMode.RICH, vm.cameraViewState.value.extractSettings()?.notification?.notificationMode)
    }

    @Test
    fun theRestartRowRestartsTheCameraAfterItsConfirmation() {
        openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_restart_device))
        runUntilShown(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        click(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        // click matches text exactly, so the retry label must be uppercased to equal the button's
        // shown text.
        runUntilShown(context.getString(R.string.cloudmedia_retry).uppercase())
        click(context.getString(R.string.cloudmedia_retry).uppercase())
        runUntilShown(context.getString(R.string.cloudmedia_settings_restartdevice_restartdesc))

        assertTrue(context.getString(R.string.cloudmedia_settings_restartdevice_restartdesc) in texts())
    }

    @Test
    fun theDoneScreensRestartButtonGoesBackToTheRestartIntro() {
        openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_restart_device))
        runUntilShown(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        click(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        runUntilShown(context.getString(R.string.cloudmedia_retry).uppercase())
        click(context.getString(R.string.cloudmedia_retry).uppercase())
        // On the done screen, the restart button leads back to the intro's description.
        runUntilShown(context.getString(R.string.cloudmedia_settings_restartdevice_restart))
        click(context.getString(R.string.cloudmedia_settings_restartdevice_restart))
        runUntilShown(context.getString(R.string.cloudmedia_settings_restartdevice_desc))
    }

    @Test
    fun aRestartTheCloudRefusesGoesBackToItsIntroWithTheFailure() {
        openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_restart_device))
        runUntilShown(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        click(context.getString(R.string.cloudmedia_settings_cloudmedia_restart))
        runUntilShown(context.getString(R.string.cloudmedia_retry).uppercase())
        // The cloud is stopped only after the confirmation is reached, so the earlier steps still
        // work and only the restart request fails.
        cloud.stop()
        click(context.getString(R.string.cloudmedia_retry).uppercase())
        runUntilShown(context.getString(R.string.cloudmedia_settings_restartdevice_bannerfailed))

        // After the failure, the intro's restart button shows again and the done screen's
        // description does not.
        assertTrue(context.getString(R.string.cloudmedia_settings_cloudmedia_restart) in texts())
        assertFalse(context.getString(R.string.cloudmedia_settings_restartdevice_restartdesc) in texts())
    }

    @Test
    fun aRemovedCameraIsGone() {
        val vm = openSettings("D7")
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_remove_device))
        // The raw resource ids are resolved through the context like the named ones; the third
        // label is uppercased to equal the button text exactly.
        runUntilShown(context.getString(0x7f15011e))
        click(context.getString(0x7f15011e))
        runUntilShown(context.getString(0x7f15130c))
        click(context.getString(0x7f1512c7).uppercase())
        // The removal runs behind a spinner: only the tasks due are run from here on, never the spinner's frames.
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 2,000 passes, each running one due task or sleeping 5 ms while the queue is empty;
        // return@repeat only ends the current pass, so once the outcome is set the remaining
        // passes are just cheap checks.
        repeat(2_000) {
            if (vm.removeDeviceViewState.value.isSavedSuccessfully != null) return@repeat
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }

        // The state itself is printed when removal is not reported as successful.
        assertTrue("${vm.removeDeviceViewState.value}", vm.removeDeviceViewState.value.isSavedSuccessfully == true)
        assertFalse(vm.removeDeviceViewState.value.isForcefullyRemoved)
        // The DBFlow row for D7 is gone, so teardown's delete for it matches nothing.
        assertEquals(null, SQLite.select().from(DoorbellData::class.java).where(DoorbellData_Table.doorbellID.eq("D7")).querySingle())
    }

    @Test
    fun anAvailableFirmwareIsOfferedAndItsUpdateStarts() {
        // Stored on the cloud before the screen opens, so the first firmware load already sees
        // version 2.0.
        putToCloud("doorbells/D1/firmware", """{"currentVersion":"1.0","availableVersion":"2.0"}""")
        val vm = openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        // availableVersion starts empty; waiting for a non-empty value avoids reading it before
        // the firmware fetch has finished.
        waitUntil(250) { vm.firmwareViewState.value.availableVersion.isNotEmpty() }
        assertEquals("2.0", vm.firmwareViewState.value.availableVersion)
        click(context.getString(R.string.settings_camera_info_firmware))
        runUntilShown(context.getString(R.string.firmware_update))
        click(context.getString(R.string.firmware_update))
        runUntilShown(context.getString(R.string.generic_upgrading_firmware))

        assertTrue(vm.firmwareViewState.value.isUpdateInProgress)
    }

    @Test
    fun aBrightnessChosenOnItsScreenIsSaved() {
        val vm = openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.aof_ToauSc))
        runUntilShown(context.getString(R.string.camera_setting_level_very_high))
        click(context.getString(R.string.camera_setting_level_very_high))
        // The level chosen on the brightness screen reaches the view model as VERY_HIGH.
        waitUntil(250) { vm.cameraViewState.value.extractSettings()?.device?.screenBrightness == EagleSettings.Level.VERY_HIGH }

        assertEquals(EagleSettings.Level.VERY_HIGH, vm.cameraViewState.value.extractSettings()?.device?.screenBrightness)
    }

    /**
     * A synchronous GET against the cloud rule; any non-2xx answer gives null, and use closes the
     * response either way.
     */
    private fun getFromCloud(path: String): JsonObject? =
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path).build()).execute()
            .use { if (it.isSuccessful) JsonParser.parseString(it.body!!.string()).asJsonObject else null }

    @Test
    fun aDoorbellNotificationModeChosenOnItsScreenIsSentToTheDoorbell() {
        // Another serial but the same id, D1, so the settings the app sends are read back from
        // doorbells/D1.
        openSettings(serial = "x6FRONT")
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.doorbell))
        runUntilShown(context.getString(R.string.text_mode))
        click(context.getString(R.string.text_mode))
        var sent: JsonObject? = null
        // Polls the cloud each step until a settings document exists for D1, keeping the last one
        // read.
        stepUntil { getFromCloud("doorbells/D1/settings").also { sent = it } != null }

        // The text mode choice reaches the cloud as text_only under
        // doorbell_button_notification_mode.
        assertEquals("text_only", sent!!["doorbell_button_notification_mode"].asString)
    }

    /** A tap at the middle of the activity's window, as a finger gives it. */
    private fun tapMiddle() {
        // Needs openSettings to have run; the decor view's size is used, so layout must already be
        // done.
        val view = activity!!.window.decorView
        val x = view.width / 2f
        val y = view.height / 2f
        val start = android.os.SystemClock.uptimeMillis()
        // DOWN at start and UP 50 ms later at the same point, with 50 ms of looper time after
        // each, so the screen sees one short tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            val event = MotionEvent.obtain(start, start + i * 50L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            // Recycled right after dispatch, as the event is not used again.
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun aTappedPrivacyZoneIsSaved() {
        val vm = openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_privacy_zone_title))
        runUntilShown(context.getString(R.string.privacy_zones_title))
        // A few frames, so the grid is laid out over the picture before the finger comes.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        tapMiddle()
        click(context.getString(R.string.common_save))
        stepUntil { vm.cameraViewState.value.extractSettings()?.privacyZones?.zones?.isNotEmpty() == true }

        val after = vm.cameraViewState.value.extractSettings()!!.privacyZones.zones
        // The saved zones hold 9 × 13 = 117 cells, and the single tap marks exactly one of them as
        // 1.
        assertEquals(9 * 13, after.size)
        assertEquals(1, after.count { it == 1 })
    }

    /**
     * Sends the JSON with PUT and closes the response unread; the status is not checked.
     */
    private fun putToCloud(path: String, json: String) {
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path)
            .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    @Test
    fun theWifiRowSetsTheCamerasWifiUpAgain() {
        // Stored before the screen opens, so the setup resources for serial x4PORCH are on the
        // cloud when the rescan button is tapped.
        putToCloud("devices/setupresources/x4PORCH", """{"setupFlow":"camera"}""")
        openSettings()
        val activity = activity!!
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.settings_wifi_connection))
        runUntilShown(context.getString(R.string.rescan_available_networks))
        click(context.getString(R.string.rescan_available_networks))
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below can still
        // take it.
        stepUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CameraOnboardActivity::class.java.name, next.component!!.className)
        // The rescan starts camera onboarding in re-onboard mode for the same serial.
        assertTrue(next.getBooleanExtra(CameraOnboardActivity.EXTRA_RE_ONBOARD, false))
        assertEquals("x4PORCH", next.getStringExtra(CameraOnboardActivity.EXTRA_CAMERA_SERIAL))
    }

    /** The house's privacy mode action as stored, after [change] (if any) is made to the house's geofence. */
    private fun storedPrivacyMode(change: suspend GeoFenceRepository.() -> Unit = {}): PrivacyModeGeoFenceActionEntity? {
        // Each call builds its own Room handle on the app's database name and closes it after the
        // read, so every check reads the database as it is at that moment.
        val database = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), LunaDatabase::class.java, LunaDatabase.NAME).build()
        return runBlocking {
            GeoFenceRepository(database.geoFenceDao()).change()
            // first() takes the flow's current value for house H1, which is null when no action is
            // stored.
            database.geoFenceDao().getPrivacyModeGeoFenceActionsFlow("H1").first()
        }.also { database.close() }
    }

    @Test
    fun theArrivingAndLeavingRowTurnsThePrivacyModeOnAndSavesItsArrivingMode() {
        // Sets H1's geofence location before settings open; the returned action is not used here.
        storedPrivacyMode { updateGeoFenceLocation("H1", 52.37, 4.89) }
        openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.ajjvD9ntBu))
        runUntilShown(context.getString(R.string.arriving_leaving_configure_camera, "Porch"))
        click(context.getString(R.string.cameras))
        // Tapping the cameras label turns the privacy mode on; the wait checks the stored row
        // rather than the screen.
        stepUntil { storedPrivacyMode()?.enabled == true }
        // A few frames, so the rows the switch turns on take taps.
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(4) }
        click(context.getString(R.string.privacy_mode))
        runUntilShown(context.getString(R.string.modals_privacy_geofence_mode_none))
        click(context.getString(R.string.modals_privacy_geofence_mode_none))
        // The arriving mode chosen in the dialog is checked in the stored row, polled each step.
        stepUntil { storedPrivacyMode()?.arrivingMode == PrivacyGeofenceNotificationMode.None }

        val stored = storedPrivacyMode()!!
        assertTrue(stored.enabled)
        assertEquals(PrivacyGeofenceNotificationMode.None, stored.arrivingMode)
    }
}
