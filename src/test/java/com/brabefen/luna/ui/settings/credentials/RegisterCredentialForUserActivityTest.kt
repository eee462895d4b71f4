/*
 * Covers adding a fingerprint from AccessCredentialListActivity through
 * RegisterCredentialForUserActivity to RegistrationOnFinishActivity, against the cloud from
 * CloudApiRule and a lock peripheral (peer). openList seeds the cloud's lock, the local lock,
 * house and users, and signs in the lock's owner. tapAdd clicks the list's add action and launches
 * the single intent the list started; register waits with peer answering scans until the start
 * button enables, then taps it. Results are checked against the naming page's slot_id, the slots
 * peer holds and the cloud's credential list. The last test instead reaches the list from the
 * launcher through a signed-in cloud account.
 */
package com.brabefen.luna.ui.settings.credentials

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.accessManagement.multicredential.AccessCredentialListActivity
import com.brabefen.luna.ui.settings.accessManagement.multicredential.RegistrationOnFinishActivity
import com.brabefen.luna.waitUntil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.ui.settings.accessManagement.houseFromTheLauncher
import com.brabefen.luna.ui.settings.accessManagement.layOut
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.CredentialListViewModel
import com.brabefen.luna.ui.settings.accessManagement.openGuest
import com.brabefen.luna.ui.settings.accessManagement.waitFor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitFramesUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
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

/** A fingerprint is added from the list of a user's fingerprints: the lock learns it over Bluetooth, the cloud keeps it. */
@RunWith(RobolectricTestRunner::class)
class RegisterCredentialForUserActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val peer = LockPeripheralStandIn()
    /**
     * Every activity built by launch goes here, so tearDown can finish each one.
     */
    private val opened = mutableListOf<Activity>()

    @After
    fun tearDown() {
        opened.forEach { it.finish() }
        // Idling lets the finish calls complete before the next test.
        ShadowLooper.idleMainLooper()
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { opened += it }

    /** Steps with the lock answering scans behind [peer] until [done]. */
    private fun await(lockId: String, done: () -> Boolean) {
        // On each poll the peer answers scans at the fixed address as lockId; assertTrue turns a
        // timeout into a failure.
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:2B", lockId, peer), done)
        assertTrue(done())
    }

    /** The list of user-r's fingerprints on [lockId], which the cloud and the app know, the lock's owner signed in. */
    private fun openList(lockId: String): AccessCredentialListActivity {
        app.initToLevel(1)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Creates the lock on the cloud. The 200 check stops the test before any screen opens if
        // the seed failed.
        val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use { it.write("""{"LockID":"$lockId","LockName":"Front","HouseID":"house-r"}""".toByteArray()) }
        assertEquals(200, post.responseCode)
        LockData(Lock(lockId).apply { name = "Front"; setHouseID("house-r") }).save()
        HouseData(House("house-r", "Home")).save()
        // user-r is the user whose fingerprints are listed, and owner-r is signed in with owner
        // access to the lock.
        User("user-r").writeToDB()
        User.setCurrentUser(User("owner-r").apply { setLockAccess(lockId, User.ACCESS_OWNER) })
        return launch(AccessCredentialListActivity::class.java,
            AccessCredentialListActivity.getIntent(app, lockId, "user-r", CredentialType.FINGER))
    }

    /** Taps the list's add action; the registration it starts, opened (null when none starts). */
    private fun tapAdd(list: AccessCredentialListActivity): RegisterCredentialForUserActivity? {
        // The add label is the action string filled with the singular finger plural, the same text
        // the list shows.
        val add = list.getString(R.string.wallet_manage_credentials_action, list.resources.getQuantityString(R.plurals.finger, 1))
        waitUntil { add in texts(list) }
        click(list, add)
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        // If the wait times out, nextStartedActivity is null and tapAdd returns null.
        val started = shadowOf(list).nextStartedActivity ?: return null
        // Exactly one activity may start per tap; a second queued intent fails the test.
        assertNull(shadowOf(list).nextStartedActivity)
        return launch(RegisterCredentialForUserActivity::class.java, started)
    }

    /** Taps the registration's start once the lock's link is up. */
    private fun register(lockId: String, registration: RegisterCredentialForUserActivity) {
        val start = registration.findViewById<android.view.View>(R.id.registerCredentialPositive)
        await(lockId) { start.isEnabled }
        start.performClick()
    }

    @Test
    fun theLockLearnsTheFingerprintAndTheNamingPageOpens() {
        val list = openList("lock-r1")
        val registration = tapAdd(list)!!
        register("lock-r1", registration)

        await("lock-r1") { shadowOf(registration).peekNextStartedActivity() != null }
        val naming = shadowOf(registration).nextStartedActivity
        assertEquals(RegistrationOnFinishActivity::class.java.name, naming.component?.className)
        // The first fingerprint gets slot 1 on the naming page's intent, and peer reports
        // holdsCredential(1, 1).
        assertEquals(1, naming.getIntExtra("slot_id", 0))
        assertTrue(peer.holdsCredential(1, 1))
    }

    /** The lock refuses (its slot holds a finger the app never heard of); a second add tap starts one registration, which clears the slot and succeeds. */
    @Test
    fun afterTheLockRefusesTheUserTriesAgainFromTheList() {
        // enrolAtLock(1, 1) fills peer before the list opens, with nothing on the cloud for it, so
        // the first registration is refused.
        peer.enrolAtLock(1, 1)
        val list = openList("lock-r2")
        val first = tapAdd(list)!!
        register("lock-r2", first)
        val failed = first.getString(R.string.fingerprint_create_failed_message)
        await("lock-r2") { first.findViewById<android.widget.TextView>(R.id.registerCredentialMessage).text == failed }
        // Finishing the failed registration returns to the list for a second tap.
        first.finish()

        // tapAdd asserts that this tap starts only one registration, which this time succeeds with
        // slot 1.
        val second = tapAdd(list)!!
        register("lock-r2", second)
        await("lock-r2") { shadowOf(second).peekNextStartedActivity() != null }
        assertEquals(1, shadowOf(second).nextStartedActivity.getIntExtra("slot_id", 0))
        assertTrue(peer.holdsCredential(1, 1))
    }

    /** With more than one fingerprint per user, a second finger goes to a slot of its own: the lock and the cloud hold both. */
    @Test
    fun aSecondFingerprintOfTheUserIsAddedBesideTheFirst() {
        val list = openList("lock-r3")
        // The switch is turned on after openList and before the first tap. With it on, the second
        // registration goes to slot 2.
        AppFeaturesModel.create(JsonParser.parseString("""{"enableMultiFingerprint":true}""").asJsonObject)
        for (slot in 1..2) {
            val registration = tapAdd(list)!!
            register("lock-r3", registration)
            await("lock-r3") { shadowOf(registration).peekNextStartedActivity() != null }
            // Pass 1 expects slot_id 1 and pass 2 expects slot_id 2; each registration is finished
            // before the next tap.
            assertEquals(slot, shadowOf(registration).nextStartedActivity.getIntExtra("slot_id", 0))
            registration.finish()
        }
        assertTrue(peer.holdsCredential(1, 1) && peer.holdsCredential(1, 2))
        // Reads user-r's finger credentials from the cloud as slot and state pairs. Both must be
        // loaded, listed in slot order.
        val held = JsonParser.parseString(URL(cloud.baseUrl() + "locks/lock-r3/users/user-r/credentials?type=FINGER").readText())
            .asJsonObject.getAsJsonArray("finger").map { it.asJsonObject["slot"].asInt to it.asJsonObject["state"].asString }
        assertEquals(listOf(1 to "loaded", 2 to "loaded"), held)
    }

    /**
     * With the cloud's multi-fingerprint switch off (its default), a guest who holds a fingerprint on one house's lock
     * (the other house's lock has them without one), reached from the launcher: their fingerprint row opens their
     * fingerprints, which offer no second.
     */
    @Test
    fun withTheSwitchOffAGuestWithOneFingerprintIsNotOfferedASecond() {
        // An account with houses Home and Cabin; the capabilities turn fingerprint credentials on
        // for locks.
        val account = cloud.signedInAccount("Home", "Cabin")
        cloud.put("devices/capabilities", """{"lock":{"supportsFingerprintCredential":true}}""")
        // Both locks list the signed-in user as superuser and guest-f as a user.
        for (lock in listOf("L0", "L1")) account.put("locks/$lock", """{"users":{"${account.userId}":{"UserType":"superuser"},
            "guest-f":{"FirstName":"Fay","LastName":"Ng","UserType":"user"}}}""")
        // INTENT then COMMIT loads slot 1 on L0 for guest-f, giving the guest one fingerprint.
        for (intention in listOf("INTENT", "COMMIT")) account.put("locks/L0/users/guest-f/credentials",
            """{"type":"FINGER","slot":1,"command":"LOAD","intention":"$intention"}""")
        val house = houseFromTheLauncher("Home")
        val (access, page) = openGuest(house, "Fay")
        val state = waitFor { (page.viewModel.getAccessControlViewState().value as? ViewModelResult.Success)?.value }
        // single fails the test unless exactly one of the guest's items is a fingerprint row.
        val finger = state.userItemList.filterIsInstance<AccessControlSettingsItem>().single { it.type == AccessControlModelType.TYPE_FINGERPRINT }
        val rows = page.requireView().findViewById<RecyclerView>(R.id.access_control_recycler_view)
        // Lays the rows out so findViewHolderForAdapterPosition can return the fingerprint row's
        // holder.
        layOut(rows)
        rows.findViewHolderForAdapterPosition(state.userItemList.indexOf(finger))!!.itemView.performClick()
        ShadowLooper.idleMainLooper()

        // The fingerprint row's click started the list from the access screen, and that intent is
        // launched here.
        val list = launch(AccessCredentialListActivity::class.java, shadowOf(access).nextStartedActivity)
        val model = ViewModelProvider(list)[CredentialListViewModel::class.java]
        // Waits until the view model holds one credential, then advances 20 frames of 16 ms so the
        // list can finish drawing.
        waitFramesUntil { ((model.viewState.value as? ViewModelResult.Success)?.value as? CredentialListViewModel.ViewState.GetMultiCredential)?.credentialList?.size == 1 }
        repeat(20) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        val add = list.getString(R.string.wallet_manage_credentials_action, list.resources.getQuantityString(R.plurals.finger, 1))
        // If the add action shows anyway, the failure message lists every text on the screen.
        assertFalse(texts(list).toString(), add in texts(list))
        // house was not built through launch, so it is not in opened and is finished here.
        house.finish()
    }
}
