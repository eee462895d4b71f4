package com.brabefen.luna.database

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.DoorPositionSensorData
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.HouseData_Table
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.LockData_Table
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.waitUntil
import com.raizlabs.android.dbflow.sql.language.SQLite
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A database sync fills the database with the houses and locks the cloud has for the user, and the signed-in user reads them from there. */
@RunWith(RobolectricTestRunner::class)
class DatabaseSyncServiceTest {

    @get:Rule
    val server = CloudApiRule()
    private val http = OkHttpClient()

    private fun post(path: String, json: String, token: String? = null): okhttp3.Response {
        val request = Request.Builder().url(server.baseUrl() + path)
            .post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute()
    }

    @Test
    fun syncStoresTheUsersHouseAndLock() {
        val (token, userId, houseId) = userWithHouse("Dana", "Cabin")
        post("locks", """{"LockID":"L1","LockName":"Front","HouseID":"$houseId","SerialNumber":"S1","users":{"$userId":{"UserType":"superuser"}}}""", token).close()
        LunaConfig.getConfig().accessToken = token

        Luna.getApp().initToLevel(1)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val result = DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables()).test()
        ShadowLooper.idleMainLooper()
        // In the background the sync waits for the app to come forward: a screen's start starts it; the host runs it.
        assertNull(shadowOf(app).nextStartedService)
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        runSyncService(app)

        result.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
        val house = SQLite.select().from(HouseData::class.java).where(HouseData_Table.houseID.eq(houseId)).querySingle()
        assertEquals("Cabin", house?.houseName)
        assertNotNull(SQLite.select().from(LockData::class.java).where(LockData_Table.LockID.eq("L1")).querySingle())
        val userHouse = User.currentUser().getHouse(houseId)!!
        assertTrue("L1" in userHouse.houseLocks().map { it.id })
        // The lock's owner owns its house.
        assertTrue(User.currentUser().isCalculatedOwnerOf(userHouse))
        assertTrue("L1" in User.currentUser().locks().map { it.id })
    }

    /** Signs [name] up and makes them a house [houseName]: the user's token and id, and the house's id. */
    private fun userWithHouse(name: String, houseName: String): Triple<String, String, String> {
        val (token, userId) = post("users", """{"email":"${name.lowercase()}@example.com","firstName":"$name","password":"pw"}""").use {
            it.header("x-access-token")!! to com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject.get("userId").asString
        }
        val houseId = post("houses", """{"HouseName":"$houseName"}""", token).use {
            com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject.get("HouseID").asString
        }
        return Triple(token, userId, houseId)
    }

    /** Signs the app in with [token] and runs a whole sync with a screen in front, which succeeds. */
    private fun syncInFront(token: String) {
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val result = DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables()).test()
        runSyncService(app)
        result.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
    }

    /** Runs the sync service the app started; it is handed back, so a test can wait for it to end. */
    private fun runSyncService(app: Application): DatabaseSyncService {
        val intent = shadowOf(app).nextStartedService!!
        return Robolectric.buildService(DatabaseSyncService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** A sync asked for the user alone fetches the user and leaves the houses to a sync that asks for them. */
    @Test
    fun aSyncOfTheUserAloneStoresNoHouse() {
        val (token, _, houseId) = userWithHouse("Hal", "Shed")
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val result = DatabaseSyncProxy.performSync(app, DatabaseSyncService.SYNC_TABLES.CURRENT_USER).test()
        runSyncService(app)

        result.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
        assertEquals("Hal", User.currentUser()?.firstName)
        assertNull(SQLite.select().from(HouseData::class.java).where(HouseData_Table.houseID.eq(houseId)).querySingle())
    }

    @Test
    fun aCameraTheCloudKeepsForTheHouseIsStoredAndStaysAfterTheNextSync() {
        val (token, _, houseId) = userWithHouse("Eli", "Barn")
        val cameraId = post("doorbells", """{"serialNumber":"C5X1","name":"Yard","HouseID":"$houseId"}""", token).use {
            com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject.get("doorbellID").asString
        }
        LunaConfig.getConfig().accessToken = token
        Luna.getApp().initToLevel(1)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val stored = { SQLite.select().from(DoorbellData::class.java).where(DoorbellData_Table.doorbellID.eq(cameraId)).querySingle() }

        repeat(2) {
            val result = DatabaseSyncProxy.performSync(app, DatabaseSyncService.allTables()).test()
            val service = runSyncService(app)
            result.awaitDone(60, TimeUnit.SECONDS).assertValue(true)
            // The service tells the sync is running until after it hands out the result: the next sync waits for its end.
            waitUntil { shadowOf(service).isStoppedBySelf }
            waitUntil { stored()?.houseID == houseId }
        }
        assertEquals("Yard", stored()?.name)
    }

    /** A door sensor is stored as the cloud gives it, also when its document names no location. */
    @Test
    fun theDoorSensorsOfTheUsersLocksAreStoredWithOrWithoutALocation() {
        val (token, userId, houseId) = userWithHouse("Fay", "Loft")
        for ((lock, location) in listOf("L1" to ""","location":"front"""", "L2" to "")) {
            post("locks", """{"LockID":"$lock","LockName":"$lock","HouseID":"$houseId","users":{"$userId":{"UserType":"superuser"}}}""", token).close()
            post("doorpositionsensors", """{"lockID":"$lock","serialNumber":"SN-$lock","houseID":"$houseId","settings":{"mode":1}$location}""", token).close()
        }
        syncInFront(token)
        val stored = SQLite.select().from(DoorPositionSensorData::class.java).queryList().associateBy { it.serialNumber }
        assertEquals(setOf("SN-L1", "SN-L2"), stored.keys)
        assertEquals("front", stored.getValue("SN-L1").location)
        assertNull(stored.getValue("SN-L2").location)
    }

    /** The house's answer lists its window actuator systems: the sync stores both, and the house has them for its window tab. */
    @Test
    fun theHousesWindowActuatorSystemsAreStored() {
        val (token, userId, houseId) = userWithHouse("Gil", "Loft")
        for (system in listOf("S1", "S2")) {
            for ((path, json) in listOf(
                "wasystems/$system" to """{"systemID":"$system","houseID":"$houseId","users":{"$userId":{"UserID":"$userId","UserType":"superuser"}}}""",
                "wasystems/$system/devices" to """{"hubs":[],"remotes":[],"actuators":[]}""",
                "wasystems/$system/groups" to "[]", "wasystems/$system/locks" to "[]")) {
                http.newCall(Request.Builder().url(server.baseUrl() + path).put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
            }
        }
        syncInFront(token)
        val house = dagger.hilt.android.EntryPointAccessors.fromApplication(Luna.getApp(), DatabaseSyncUtility.SyncEntryPoint::class.java)
            .houseRepository().houseFromDB(houseId)!!
        assertEquals(listOf("S1", "S2"), house.houseWaSystems().map { it.systemId }.sorted())
    }
}
