package com.brabefen.luna.ui.setup.lock.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.ui.setup.InstallationInstructionActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.lock.ota.LockSetupUpdateActivity
import com.brabefen.luna.ui.setup.reskin.lock.LockSetupReskinnedActivity
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.utils.LunaIntents
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The lock setup with the entire lock setup flow enabled, as the found device starts it: the reskinned lock
 * setup finds the lock nearby, the registration registers it in a new house, and the firmware update follows.
 */
@RunWith(RobolectricTestRunner::class)
class RegisterLockActivityTest {

    @get:Rule
    val cloud = CloudApiRule()
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()

    /** The pages' spinners run as they open: frames are drawn only as the test steps the clock. */
    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        // The setup's database sync runs as on a phone: WorkManager runs work at once only in the app's own process
        // (the test's app info names none).
        app.applicationInfo.processName = app.packageName
        // WorkManager stays made for the JVM's first test app: this test's app gets its own.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
    }

    private var storedHouse: HouseData? = null

    @After
    fun tearDown() {
        storedHouse?.delete()
        ShadowChoreographer.setPaused(false)
        WorkManagerImpl.setDelegate(null)
    }

    /** A signed-in user with no house and the phone online; the lock's resources and capabilities are in the cloud. */
    private fun signIn() {
        val request = Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"firstName":"Ivo","password":"pw"}""".toRequestBody("application/json".toMediaType())).build()
        LunaConfig.getConfig().accessToken = OkHttpClient().newCall(request).execute().use { it.header("x-access-token") }
        app.initToLevel(1)
        // The first sync after sign-in fetches the user with every other table, as the first-time setup asks it.
        DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables())
        AppFeaturesModel.create(JsonParser.parseString("""{"enableLockSetupEntireFlow":true}""").asJsonObject)
        cloud.put("devices/resources", """{"publicName":"Lock","mainImageUrls":{"productImage":"","settingsIcon":""}}""")
        cloud.put("devices/capabilities", """{"lock":{"standalone":true}}""")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    private val answered = mutableSetOf<Any>()

    /** The lock answers each scan once, and the house syncs the registration starts run as Android runs the service. */
    private fun waitFor(condition: () -> Boolean) = waitFramesUntil(step = {
        val scans = shadowOf(manager.bluetoothAdapter!!.bluetoothLeScanner).scanCallbacks
        if (!answered.containsAll(scans)) scanAnswering(manager, "00:11:22:33:44:0B", "lock-r")().also { answered.addAll(scans) }
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == DatabaseSyncService::class.java.name }
            .forEach { Robolectric.buildService(DatabaseSyncService::class.java, it).create().startCommand(0, 1) }
    }, done = condition)

    /** The lock setup up to its registration: the install guide is skipped and the reskinned lock setup finds the lock. */
    private fun foundLock(): Pair<SetupLockActivity, Intent> {
        signIn()
        val input = CapabilitiesInput(deviceType = "lock", serialNumber = "L1ABC12345")
        val setup = Robolectric.buildActivity(SetupLockActivity::class.java, SetupLockActivity.createIntent(app, input)).setup().get()
        val guide = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(InstallationInstructionActivity::class.java.name, guide.component?.className)
        shadowOf(setup).receiveResult(guide, InstallationInstructionActivity.RESULT_SKIP, null)
        val reskinnedIntent = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(LockSetupReskinnedActivity::class.java.name, reskinnedIntent.component?.className)

        val reskinned = Robolectric.buildActivity(LockSetupReskinnedActivity::class.java, reskinnedIntent).setup().get()
        val begin = app.getString(R.string.lockSetupGesture)
        waitFor { begin in texts(reskinned) }
        // Begin works once the page has seen the Bluetooth permission granted; then the scan hides it.
        waitFor {
            if (begin in texts(reskinned)) click(reskinned, begin)
            reskinned.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(reskinned).resultCode)
        shadowOf(setup).receiveResult(reskinnedIntent, Activity.RESULT_OK, shadowOf(reskinned).resultIntent)
        val register = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(RegisterLockActivity::class.java.name, register.component?.className)
        return setup to register
    }

    @Test
    fun theLockFoundIsRegisteredInANewHouseAndItsFirmwareUpdateFollows() {
        val (setup, registerIntent) = foundLock()
        assertEquals("L1ABC12345", registerIntent.getStringExtra("lock_sn"))

        val register = Robolectric.buildActivity(RegisterLockActivity::class.java, registerIntent).setup().get()
        waitFor { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        val lockId = shadowOf(register).resultIntent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)!!
        val lock = cloud.get("locks/$lockId")
        assertTrue(lock, "\"serialNumber\":\"L1ABC12345\"" in lock && "\"LockName\":\"Default luna lock name\"" in lock)
        val houseId = JsonParser.parseString(lock).asJsonObject["HouseID"].asString
        assertTrue(cloud.get("houses/$houseId"), "Default home name Ivo" in cloud.get("houses/$houseId"))

        shadowOf(setup).receiveResult(registerIntent, Activity.RESULT_OK, shadowOf(register).resultIntent)
        val update = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(LockSetupUpdateActivity::class.java.name, update.component?.className)
        assertEquals(lockId, update.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
    }

    /** A user who owns a house (as the sync stored it) is offered it for the lock. */
    @Test
    fun theRegistrationOffersTheHouseTheUserOwns() {
        val (_, registerIntent) = foundLock()
        val request = Request.Builder().url(cloud.baseUrl() + "houses").header("x-access-token", LunaConfig.getConfig().accessToken!!)
            .post("""{"HouseName":"Cabin"}""".toRequestBody("application/json".toMediaType())).build()
        val house = OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        val owner = house.getAsJsonObject("users").keySet().single()
        User.setCurrentUser(User(owner))
        storedHouse = HouseData(House(house["HouseID"].asString, "Cabin").apply { owners = mapOf(owner to User.ACCESS_OWNER) }).also { it.save() }

        val register = Robolectric.buildActivity(RegisterLockActivity::class.java, registerIntent).setup().get()
        waitFor { "Cabin" in texts(register) }
        assertTrue("Cabin" in texts(register))
    }

    /** With the cloud out of reach the house can't be made: the error's button quits the whole setup. */
    @Test
    fun aRegistrationThatCantReachTheCloudQuitsTheSetup() {
        val (setup, registerIntent) = foundLock()
        cloud.stop()
        val register = Robolectric.buildActivity(RegisterLockActivity::class.java, registerIntent).setup().get()
        val tryAgain = app.getString(R.string.button_try_again)
        waitFor { tryAgain in texts(register) }
        assertTrue(texts(register).toString(), app.getString(R.string.error_unknown) in texts(register))
        click(register, tryAgain)
        assertTrue(register.isFinishing)
        assertEquals(SetupLockActivity.RESULT_QUIT_SETUP, shadowOf(register).resultCode)

        shadowOf(setup).receiveResult(registerIntent, SetupLockActivity.RESULT_QUIT_SETUP, null)
        assertTrue(setup.isFinishing)
        val result = ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData>(shadowOf(setup).resultIntent.extras!!)
        assertEquals(ISSNewDeviceSetupResultData.ExitDeviceSetup, result)
    }
}
