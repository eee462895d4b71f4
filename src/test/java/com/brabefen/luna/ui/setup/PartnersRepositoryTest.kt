/*
 * Checks PartnersRepository against the cloud. A user is signed up to get an access token, the
 * partner catalogue and its "available" tag are put to the cloud, and the repository is built on
 * the REST client with a LockRepository over an in-memory Room database. getAvailablePartners must
 * yield only the tagged partners, ordered by name. getPartner must still find an untagged partner
 * by id and fail for an unknown id. getIntegrablePartners must leave out the partners the account
 * is already linked to.
 */
package com.brabefen.luna.ui.setup

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RobolectricTestRunner

/** Which partners the partner screens offer: the catalogue's tagged partners, less those the account is linked to. */
@RunWith(RobolectricTestRunner::class)
class PartnersRepositoryTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * The database lives only for this test class instance, and tearDown closes it. Main-thread
     * queries are allowed so that calls from the test thread are not refused.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()

    /**
     * Set in setUp from the sign-up reply's x-access-token header; send authorizes its PUTs with
     * it.
     */
    private lateinit var token: String
    private lateinit var repository: PartnersRepository

    @Before
    fun setUp() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // Posting to users creates the account. If the reply has no token, the non-null assertion
        // fails setUp at once.
        token = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"lee@example.com","firstName":"Lee","password":"pw"}""".toRequestBody(JSON)).build())
            .execute().use { it.header("x-access-token")!! }
        // The token goes into the app config before the REST client is fetched below.
        LunaConfig.getConfig().accessToken = token
        // P3 is in the catalogue but not in the tag, so it must not be offered, yet it must still
        // be found by id.
        send("partners", """[{"id":"P2","name":"Zeta"},{"id":"P1","name":"Alpha"},{"id":"P3","name":"Mid"}]""")
        send("partners/tags", """[{"name":"available","appItems":["P2","P1"]}]""")
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // PartnersRepository needs a LockRepository, which in turn needs the bridge and capability
        // repositories, all on the same client wrapper.
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        repository = PartnersRepository(wrapper, locks)
    }

    @After
    fun tearDown() = database.close()

    /**
     * Writes JSON to the cloud at path with PUT, as the signed-in user, and closes the reply
     * unread.
     */
    private fun send(path: String, json: String) {
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", token)
            .put(json.toRequestBody(JSON)).build()).execute().close()
    }

    /**
     * The cast to Success means a Failure result fails the test with a ClassCastException instead
     * of being compared by name.
     */
    private fun names(result: AuResult<List<com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner>>) =
        (result as AuResult.Success).value.map { it.name }

    @Test
    fun theTaggedPartnersAreOfferedByNameAndAnUntaggedOneIsStillFoundById() = runBlocking {
        // Both the catalogue and the tag list Zeta (P2) first, yet the result must be Alpha then
        // Zeta, with P3 left out.
        assertEquals(listOf("Alpha", "Zeta"), names(repository.getAvailablePartners()))
        assertEquals("Mid", (repository.getPartner("P3") as AuResult.Success).value.name)
        // P9 is in neither list, so the lookup must return a Failure.
        assertTrue(repository.getPartner("P9") is AuResult.Failure)
    }

    @Test
    fun thePartnersTheAccountIsLinkedToAreNotOfferedAgain() = runBlocking {
        // Linking P1 to the account leaves only P2, of the two tagged partners, to offer.
        send("users/apps/mine", """[{"partnerId":"P1","name":"Alpha"}]""")

        assertEquals(listOf("Zeta"), names(repository.getIntegrablePartners()))
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
