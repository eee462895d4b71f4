/*
 * Drives ModuleEnrollmentActivity from the lock-settings source. enroll() stores a lock, puts two
 * locks in Bluetooth reach with modules fitted, starts the activity and clicks through the option
 * and enroll pages until the view model reaches either the instruction state or the error state.
 * viewModelState reads that state by reflection from the activity's lazy view model, and
 * clickPrimary presses a button on whichever page the navigation host shows. The tests check the
 * result the screen hands back, the stored enrolment across two synced locks, and the Bluetooth
 * error for a lock without a module. tearDown resets the connection factory and deletes the lock
 * records enroll() saved.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity.Companion.Source
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock settings' module row: the module fitted to the lock is read over Bluetooth and enrolled. */
@RunWith(RobolectricTestRunner::class)
class ModuleEnrollmentActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Holds only the lock records enroll() saved itself, so tearDown deletes those and leaves
     * synced locks alone.
     */
    private val saved = mutableListOf<LockData>()

    @After
    fun tearDown() {
        // The manager comes from getInstance and outlives the test, so its connection factory is
        // cleared here before the next test runs.
        manager.connectionFactory = null
        saved.forEach { it.delete() }
    }

    /** The enrollment of [lockId] from its settings, up to the step after the module ([serial]; null: none fitted) is read. */
    private fun enroll(lockId: String, serial: String?, synced: Boolean = false): ModuleEnrollmentActivity {
        app.initToLevel(2)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Another lock in reach has a module of its own.
        val locks = LockPeripheralLink.twoLocksInReach(cloud, lockId, "$lockId-other", "house-m")
        // With a null serial the opened lock has no module, which is the case the Bluetooth error
        // test relies on.
        if (serial != null) locks.opened.fitModule(serial)
        // Because the other lock carries M9-9999, reading the module from the wrong lock would
        // show that serial and fail the asserts.
        locks.other.fitModule("M9-9999")
        val lock = Lock(JsonParser.parseString("""{"LockID":"$lockId","LockName":"Front","HouseID":"house-m"}""").asJsonObject)
        // A synced lock is already stored by syncLocksFromCloud, so only an unsynced one is saved
        // here and queued for deletion.
        if (!synced) saved += LockData(lock).also { it.save() }
        val intent = ModuleEnrollmentActivity.newInstance(app, Source.SETTINGS, lockId)
        val activity = Robolectric.buildActivity(ModuleEnrollmentActivity::class.java, intent).setup().get()
        clickPrimary(activity) // enroll, on the option page
        clickPrimary(activity) // next, on the enroll page: the module is read
        // locks.scan runs between polls so the peripherals keep answering, and the wait stops on
        // either outcome, leaving the caller to check which one came.
        waitUntil(500, 10, locks.scan) {
            val state = (viewModelState(activity) as? ViewModelResult.Success<*>)?.value
            state is ModuleConfigViewState.ModuleEnrollmentInstruction || state is ModuleConfigViewState.ErrorState
        }
        return activity
    }

    private fun viewModelState(activity: ModuleEnrollmentActivity): Any? {
        // Kotlin keeps a by-lazy property in a field named after it plus $delegate, so reading the
        // Lazy's value gives the same view model the activity uses.
        val field = ModuleEnrollmentActivity::class.java.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }
        val model = (field.get(activity) as Lazy<*>).value
            as com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel
        return model.viewState.value
    }

    private fun clickPrimary(activity: ModuleEnrollmentActivity, button: Int = R.id.module_step_primary_button) {
        // The first idle lets pending navigation settle so the page found is the current one, and
        // the second lets the click's work run before the caller checks.
        ShadowLooper.idleMainLooper()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // primaryNavigationFragment is the destination the navigation host shows now, so the
        // button is looked up on the page on screen.
        host.childFragmentManager.primaryNavigationFragment!!.requireView()
            .findViewById<Button>(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theReadModuleIsEnrolledAndTheScreenHandsBackTheLock() {
        val activity = enroll("lock-mod1", "M1-0042")
        val state = (viewModelState(activity) as ViewModelResult.Success<*>).value
        assertEquals(ModuleConfigViewState.ModuleEnrollmentInstruction("lock-mod1", "M1-0042"), state)

        clickPrimary(activity) // continue, on the instruction page
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("lock-mod1", result.resultIntent.getStringExtra("com.brabefen.lock_extras_key"))
    }

    /** A synced lock's enrolment is stored: its module page says enrolled afterwards, the other lock's does not. */
    @Test
    fun anEnrolledModuleIsStoredAndTheModulePageSaysEnrolled() {
        syncLocksFromCloud(cloud, "max@example.com", """{"LockID":"lock-mod3","LockName":"Front"}""", """{"LockID":"lock-mod4","LockName":"Back"}""")
        // Each call builds a new activity, opens module settings with the tertiary button and
        // returns every text in the window.
        fun modulePage(lockId: String): List<String> {
            val page = Robolectric.buildActivity(ModuleEnrollmentActivity::class.java, ModuleEnrollmentActivity.newInstance(app, Source.SETTINGS, lockId))
                .setup().get()
            clickPrimary(page, R.id.module_step_tertiary_button) // module settings, on the option page
            return shownTexts(page.window.decorView)
        }
        assertFalse(app.getString(R.string.module_settings_list_enrolled) in modulePage("lock-mod3"))

        // enroll() stops at the instruction page, and this click continues past it, after which
        // the enrolment is stored for the synced lock.
        clickPrimary(enroll("lock-mod3", "M1-0043", synced = true)) // continue, on the instruction page
        assertTrue(app.getString(R.string.module_settings_list_enrolled) in modulePage("lock-mod3"))
        assertFalse(app.getString(R.string.module_settings_list_enrolled) in modulePage("lock-mod4"))
    }

    /**
     * Walks the views depth first and collects TextView texts without checking visibility, so
     * hidden views count too.
     */
    private fun shownTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aLockWithoutAModuleIsABluetoothError() {
        val activity = enroll("lock-mod2", null)
        val state = (viewModelState(activity) as ViewModelResult.Success<*>).value
        assertEquals(
            ModuleConfigViewState.ErrorState("lock-mod2", ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR),
            state,
        )
    }
}
