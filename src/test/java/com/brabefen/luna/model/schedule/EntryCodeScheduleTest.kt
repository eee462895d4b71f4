/*
 * Checks that a recurring schedule survives a round trip through the cloud API served by
 * CloudApiRule. One test sends a PIN credential carrying the rule through BrabeFenAPIClient and
 * reads it back from the lock's entry code. The other registers a lock on the server, creates the
 * rule for a user through the wrapper and reads it from the lock's info. Both compare with
 * Rule.rulesEqual and print the read-back rule when they fail.
 */
package com.brabefen.luna.model.schedule

import biweekly.util.DayOfWeek
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A credential's schedule as the cloud keeps it: sent with the credential, read back from the lock's credential list. */
@RunWith(RobolectricTestRunner::class)
class EntryCodeScheduleTest {

    /**
     * Runs the server these calls go to; its base URL is also used for the direct lock
     * registration below.
     */
    @get:org.junit.Rule
    val cloud = CloudApiRule()

    @Test
    fun aRecurringScheduleReadsBackWithItsDaysHoursAndZone() {
        val zone = DateTimeZone.forID("Europe/Berlin")
        val days = setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)
        // Start and end fall on the same day, 9:00 to 17:30 in the Berlin zone, repeating on
        // Mondays and Fridays.
        val rule = Rule.create(DateTime(2030, 1, 7, 9, 0, zone), DateTime(2030, 1, 7, 17, 30, zone), days, zone)
        val guest = User("guest-1")
        val lock = Lock("L1")
        val code = Credential("L1", 1, CredentialType.PIN, EntryCodeState.LOADED, "1357", EntryCodeSchedule(rule), EntryCodeUser(guest))
        // blockingGet waits for the update to finish so the read below sees it.
        BrabeFenAPIClient.updateEntryCodeState(lock, code, StateCommand.LOAD, StateCommandAction.INTENT, false).blockingGet()

        // The !! fail the test if the read-back credential has no schedule or no rule.
        val back = lock.getEntryCode(guest, CredentialType.PIN).blockingGet().schedule!!.rule!!
        assertTrue("$back", Rule.rulesEqual(rule, back, true))
        // The zone is checked on its own, beside the rule comparison.
        assertEquals(zone, back.timezone)
    }

    @Test
    fun aGuestsRecurringRuleReadsBackWithAllItsDays() {
        val zone = DateTimeZone.forID("Europe/Berlin")
        val lock = """{"LockID":"L2","LockName":"Front","HouseID":"house-2","timeZone":"Europe/Berlin"}"""
        // Registers lock L2 with its house and time zone straight on the server, without a token;
        // close releases the response.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
            .post(lock.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val rule = Rule.create(DateTime(2030, 1, 7, 9, 0, zone), DateTime(2030, 1, 7, 17, 30, zone),
            setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), zone)
        val api = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // The rule is created before the lock is read, and single() fails unless the user has
        // exactly one rule.
        val back = runBlocking {
            api.createRuleForLockUser("Gus Tam", "guest-2", "L2", rule)
            (api.getLockInfo("L2") as AuResult.Success).value.getRulesForUser(User("guest-2")).single()
        }
        assertTrue("$back", Rule.rulesEqual(rule, back, true))
    }
}
