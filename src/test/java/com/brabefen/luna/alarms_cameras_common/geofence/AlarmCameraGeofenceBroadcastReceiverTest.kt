package com.brabefen.luna.alarms_cameras_common.geofence

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.google.android.gms.location.Geofence
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper

/**
 * A house's geofence transition, delivered as the location service delivers it to the receiver each house's geofence
 * names, runs the house's camera automation in the background: arriving with the privacy toggle on hides the cameras,
 * and leaving with the doorbell set to none turns its button notifications off. Leaving with the alarm's arm reminder
 * on offers to arm, and the offer's action arms the reminder's areas.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmCameraGeofenceBroadcastReceiverTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private var session: String? = null

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
        // The app runs in its package's own process, named as Android names it (work runs only in that process).
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        // WorkManager keeps the instance it first made for the whole JVM: this test's app gets its own.
        val config = Configuration.Builder().setWorkerFactory(app.workerFactory).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config))
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    private fun signIn() {
        val account = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users")
                .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        session = account["accessToken"].asString
        LunaConfig.getConfig().accessToken = session
        User.setCurrentUser(User(account["userId"].asString))
    }

    /** Camera D1 of house H1, stored as the last sync stores it; the house's geofence and its [actions]. */
    private fun houseWithCamera(actions: suspend GeoFenceRepository.() -> Unit) {
        signIn()
        val settings = JsonParser.parseString(EagleSettingsDto.VALID_DUMMY_DATA).asJsonObject
        DoorbellData(Doorbell(DoorbellDto("x4PORCH", "D1", null, settings = settings, name = "Porch", houseID = "H1")), settings).save()
        val database = Room.databaseBuilder(app, LunaDatabase::class.java, LunaDatabase.NAME).build()
        runBlocking {
            GeoFenceRepository(database.geoFenceDao()).apply {
                updateGeoFenceLocation("H1", 52.37, 4.89)
                actions()
            }
        }
        database.close()
    }

    /**
     * The location service reports [transition] of house [house]'s geofence, with the geofence that triggered it (each
     * one as its parcelled bytes, as the service sends it).
     */
    private fun report(transition: Int, house: String) {
        val fence = Geofence.Builder().setRequestId(house).setCircularRegion(52.37, 4.89, 150f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall().also { parcel.recycle() }
        app.sendBroadcast(
            Intent(app, AlarmCameraGeofenceBroadcastReceiver::class.java)
                .putExtra("house_id", house)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
        )
    }

    /** The location service reports [transition] of house H1's geofence; what the work then sent to [path]. */
    private fun transition(transition: Int, path: String, step: () -> Unit = {}): JsonObject {
        report(transition, "H1")
        for (i in 0 until 500) {
            step()
            ShadowLooper.idleMainLooper()
            val sent = OkHttpClient().newCall(
                Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", session!!).build()
            ).execute().use { if (it.isSuccessful) JsonParser.parseString(it.body!!.string()).asJsonObject else null }
            if (sent != null) return sent
            Thread.sleep(20)
        }
        throw AssertionError("nothing was sent to $path")
    }

    @Test
    fun arrivingHomeHidesTheHousesCameras() {
        houseWithCamera {
            updatePrivacyModeGeofenceAction(PrivacyModeGeoFenceAction(houseId = "H1", cameraIds = listOf("D1"), enabled = true))
        }
        val settings = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "doorbells/D1/settings")
        assertEquals(false, settings.getAsJsonObject("device")["enabled"].asBoolean)
    }

    @Test
    fun leavingWithTheDoorbellSetToNoneTurnsItsButtonNotificationsOff() {
        houseWithCamera {
            updateDoorbellModeGeofenceAction(
                DoorbellModeGeoFenceActionEntity(houseId = "H1", cameraId = "D1", enabled = true, awayMode = DoorbellGeofenceNotificationMode.None)
            )
        }
        val userSettings = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "doorbells/D1/usersettings")
        assertEquals(false, userSettings["buttonpush_notifications"].asBoolean)
    }

    @Test
    fun leavingWithTheArmReminderOnOffersToArmAndItsActionArmsTheAreas() {
        houseWithCamera {
            upsertAlarmGeoFenceAction(AlarmGeoFenceActionEntity(houseId = "H1", alarmId = "A1", areas = listOf("area-1"), armReminder = true))
        }
        cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "H1")))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var tapped = false
        val armed = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "alarms/A1/armstate/FULL_ARM") {
            // The reminder's action, tapped once it shows.
            notifications.allNotifications.firstOrNull { it.actions != null }?.takeIf { !tapped }?.let {
                it.actions.single().actionIntent.send()
                tapped = true
            }
        }
        assertEquals("area-1", armed.getAsJsonArray("areaIDs").single().asString)
    }

    @Test
    fun anArmOfferStillArmsItsHouseAfterAnotherHousesOfferShows() {
        houseWithCamera {
            upsertAlarmGeoFenceAction(AlarmGeoFenceActionEntity(houseId = "H1", alarmId = "A1", areas = listOf("area-1"), armReminder = true))
            updateGeoFenceLocation("H2", 52.09, 5.12)
            upsertAlarmGeoFenceAction(AlarmGeoFenceActionEntity(houseId = "H2", alarmId = "A2", areas = listOf("area-2"), armReminder = true))
        }
        cloud.put("alarms/A1", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "H1")))
        cloud.put("alarms/A2", Gson().toJson(MockAlarmDevices.alarmHubDto.copy(alarmId = "A2", houseId = "H2")))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var first: Notification? = null
        var tapped = false
        val armed = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "alarms/A1/armstate/FULL_ARM") {
            val offers = notifications.allNotifications.filter { it.actions != null }
            if (first == null && offers.size == 1) {
                // The first house's offer shows; then the second house is left too.
                first = offers.single()
                report(Geofence.GEOFENCE_TRANSITION_EXIT, "H2")
            } else if (!tapped && offers.size == 2) {
                // Both offers show: the first one's action is tapped.
                first!!.actions.single().actionIntent.send()
                tapped = true
            }
        }
        assertEquals("area-1", armed.getAsJsonArray("areaIDs").single().asString)
    }
}
