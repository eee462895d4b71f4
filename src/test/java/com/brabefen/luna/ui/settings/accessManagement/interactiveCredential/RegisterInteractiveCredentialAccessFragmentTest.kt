package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import android.Manifest
import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.accessManagement.multicredential.AccessCredentialListActivity
import com.brabefen.luna.ui.settings.accessManagement.multicredential.RegistrationOnFinishActivity
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserActivity
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A palm is added from the list of a user's palms: the lock learns it over Bluetooth while the user stands at it. */
@RunWith(RobolectricTestRunner::class)
class RegisterInteractiveCredentialAccessFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * A shared singleton; each test's peer answers the scans this manager makes.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val peer = LockPeripheralStandIn()
    /**
     * Every activity a test opens is added here so tearDown can finish it.
     */
    private val opened = mutableListOf<Activity>()

    @After
    fun tearDown() {
        opened.forEach { it.finish() }
        // Idling runs the finishing activities' callbacks before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    /** Steps with the lock answering scans behind [peer] until [screen] shows [text] (and only that page's text). */
    private fun awaitText(lockId: String, screen: Activity, text: String, gone: String? = null) {
        // Passing the previous page's text as gone keeps a page that is still on screen from
        // satisfying the wait.
        val done = { texts(screen).let { text in it && (gone == null || gone !in it) } }
        // Each step lets peer answer scans as lockId, so the lock's link can open while the screen
        // advances.
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:2C", lockId, peer), done)
        // The wait itself does not fail, so this assertion does, and its message lists the
        // screen's texts.
        assertTrue(texts(screen).toString(), done())
    }

    /** The palm list's add action of user-p on [lockId], the lock's owner signed in; the registration it starts. */
    private fun openRegistration(lockId: String): RegisterCredentialForUserActivity {
        app.initToLevel(1)
        // Bluetooth is granted and switched on, because the flow talks to the lock over it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        // The cloud learns the lock under house-p, and the assertion below stops the test if the
        // post fails.
        post.outputStream.use { it.write("""{"LockID":"$lockId","LockName":"Front","HouseID":"house-p"}""".toByteArray()) }
        assertEquals(200, post.responseCode)
        // Local copies of the lock, the house and user-p are kept for the list and registration
        // pages to read.
        LockData(Lock(lockId).apply { name = "Front"; setHouseID("house-p") }).save()
        HouseData(House("house-p", "Home")).save()
        User("user-p").writeToDB()
        // The signed-in owner holds owner access on this lock.
        User.setCurrentUser(User("owner-p").apply { setLockAccess(lockId, User.ACCESS_OWNER) })
        val list = Robolectric.buildActivity(AccessCredentialListActivity::class.java,
            AccessCredentialListActivity.getIntent(app, lockId, "user-p", CredentialType.PALM)).setup().get().also { opened += it }
        // The add action's label is the format string filled with the singular palm word.
        val add = list.getString(R.string.wallet_manage_credentials_action, list.resources.getQuantityString(R.plurals.palm, 1))
        waitUntil { add in texts(list) }
        click(list, add)
        // peek leaves the intent in place, so nextStartedActivity below still returns it.
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(RegisterCredentialForUserActivity::class.java, shadowOf(list).nextStartedActivity)
            .setup().get().also { opened += it }
    }

    /** Prepare (the lock's link opens), guide, then start: the lock is asked to learn the palm. */
    private fun registerPalm(lockId: String, screen: Activity) {
        val prepare = screen.getString(R.string.interactive_credential_prepare_palm)
        val guide = screen.getString(R.string.interactive_credential_guide_palm)
        val start = screen.getString(R.string.interactive_credential_start)
        awaitText(lockId, screen, prepare)
        click(screen, screen.getString(R.string.next))
        awaitText(lockId, screen, guide, gone = prepare)
        click(screen, screen.getString(R.string.next))
        awaitText(lockId, screen, start, gone = guide)
        click(screen, start)
    }

    @Test
    fun theLockLearnsThePalmAndTheNamingPageOpens() {
        val registration = openRegistration("lock-p1")
        registerPalm("lock-p1", registration)
        awaitText("lock-p1", registration, registration.getString(R.string.interactive_credential_complete_palm))
        click(registration, registration.getString(R.string.next))

        waitUntil { shadowOf(registration).peekNextStartedActivity() != null }
        val naming = shadowOf(registration).nextStartedActivity
        assertEquals(RegistrationOnFinishActivity::class.java.name, naming.component?.className)
        // The naming page is told that the credential it names is a palm.
        assertEquals(CredentialType.PALM, naming.getSerializableExtra("com.brabefen.credential_extras_key"))
        assertTrue(peer.holdsCredential(6, naming.getIntExtra("slot_id", 0)))
    }

    /** The lock refuses (its slot holds a palm the app never heard of): the error page's retry starts again at prepare. */
    @Test
    fun aRefusedPalmShowsTheErrorAndRetryGoesBackToPrepare() {
        peer.enrolAtLock(6, 1)
        val registration = openRegistration("lock-p2")
        registerPalm("lock-p2", registration)
        awaitText("lock-p2", registration, registration.getString(R.string.interactive_credential_error_palm))
        click(registration, registration.getString(R.string.try_again))
        // Retry shows the prepare page again, just as at the start of the flow.
        awaitText("lock-p2", registration, registration.getString(R.string.interactive_credential_prepare_palm))
    }
}
