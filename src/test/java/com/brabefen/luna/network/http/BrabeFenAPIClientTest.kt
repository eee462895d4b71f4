/*
 * Builds accounts and their data on CloudApiRule's server, then reads them back through
 * BrabeFenAPIClient as the signed-in account. The token in LunaConfig decides which account both
 * BrabeFenAPIClient and the post helper act as, so each test sets it after signing up. The second
 * test switches to a new account and checks that it sees no houses and an empty feature set.
 */
package com.brabefen.luna.network.http

import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the first data sync reads: the account, its houses with their locks and owners. */
@RunWith(RobolectricTestRunner::class)
class BrabeFenAPIClientTest {

    @get:Rule
    val server = CloudApiRule()

    private fun post(path: String, json: String): JsonObject {
        // A missing token is sent as an empty header.
        val request = Request.Builder().url(server.baseUrl() + path)
            .header("x-access-token", LunaConfig.getConfig().accessToken.orEmpty())
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // use closes the response after its body has been parsed as a JSON object.
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    @Test
    fun theSignedUpAccountReadsBackItsHouseWithItsLockAndItselfAsOwner() {
        val account = BrabeFenAPIClient.createUser("Ada", "Lovelace", "pw", "ada@example.com", null, "US").blockingGet()
        // From here on, calls act as the new account.
        LunaConfig.getConfig().accessToken = account.accessToken
        val houseId = post("houses", """{"HouseName":"Home"}""").get("HouseID").asString
        // The lock goes into the house just created, with serial S1.
        post("locks", """{"LockName":"Front door","HouseID":"$houseId","SerialNumber":"S1"}""")

        val me = BrabeFenAPIClient.getCurrentUserInfo().blockingGet()
        // single() fails unless exactly one house and one lock come back.
        val house = BrabeFenAPIClient.getUserHouses().blockingGet().single()
        val lock = BrabeFenAPIClient.getUserLocks().blockingGet().single()

        assertEquals(account.id, me.userID)
        assertEquals("Ada", me.firstName)
        assertEquals("Home", house.name)
        assertEquals(listOf("Front door"), house.locksMap.values.map { it.name })
        assertEquals(houseId, house.locksMap.values.single().houseID)
        // Owners are keyed by user ID.
        assertTrue(house.owners.containsKey(account.id))
        assertEquals("S1", lock.serial)
    }

    @Test
    fun anotherAccountSeesNoneOfIt() {
        LunaConfig.getConfig().accessToken = BrabeFenAPIClient.createUser("A", "B", "pw", "a@example.com", null, null).blockingGet().accessToken
        post("houses", """{"HouseName":"Home"}""")
        // The token now names a second account that created nothing.
        LunaConfig.getConfig().accessToken = BrabeFenAPIClient.createUser("C", "D", "pw", "c@example.com", null, null).blockingGet().accessToken

        assertEquals(0, BrabeFenAPIClient.getUserHouses().blockingGet().size)
        // The second account's features for version "1.0" are an empty JSON object.
        assertEquals("{}", BrabeFenAPIClient.getAppFeatures("1.0").blockingGet().toString())
    }
}
