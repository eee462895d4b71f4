/*
 * Walks SetupLockActivity through its chain of screens, each started for a result, by answering
 * them one at a time. start() launches it with capabilities input for lock serial L1ABC12345.
 * answer() checks that the next screen started for a result is the expected one, feeds it a result
 * code and data, and returns that screen's intent so its extras can be checked. lockSetUp() skips
 * the installation guide and answers the smart lock setup with lock-1. The tests follow the Wi-Fi
 * intro, options, existing remote device and setup completed screens, the master code step, the
 * web install guide, cancelling, and the entire flow enabled through app features.
 */
package com.brabefen.luna.ui.setup.setupLock

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.ui.setup.InstallationInstructionActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.ui.setup.lock.completed.SetupCompletedActivity
import com.brabefen.luna.ui.setup.lock.masterCodeManager.MasterCodeSetupActivity
import com.brabefen.luna.ui.setup.lock.register.RegisterLockActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSelectWifiOptionActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSetupWifiExistingRemoteDeviceActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSetupWifiIntroActivity
import com.brabefen.luna.ui.setup.reskin.lock.LockSetupReskinnedActivity
import com.brabefen.luna.utils.LunaIntents
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock setup as the found device starts it: once the lock is set up, its Wi-Fi step and the setup completed screen follow before the lock is handed back. */
@RunWith(RobolectricTestRunner::class)
class SetupLockActivityTest {

    @Before
    fun setUp() {
        // Each test starts from an app brought to level 1.
        Luna.getApp().initToLevel(1)
    }

    private fun start(): Activity {
        // The serial checked later in the web guide's extras comes from here.
        val input = CapabilitiesInput(deviceType = "lock", serialNumber = "L1ABC12345")
        return Robolectric.buildActivity(
            SetupLockActivity::class.java, SetupLockActivity.createIntent(ApplicationProvider.getApplicationContext(), input)
        ).setup().get()
    }

    /** Answers the screen the activity started last with [resultCode] and [data]; returns the next one it starts. */
    private fun answer(activity: Activity, expected: Class<*>, resultCode: Int, data: Intent? = null): Intent {
        // Each call uses up one pending launch, so the answers have to follow the order in which
        // the activity starts its screens.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expected.name, started.intent.component?.className)
        // Delivering the result makes the activity start its next screen, which the following
        // answer() call reads.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        // Returns the answered screen's intent, so callers check the extras the activity passed to
        // that screen.
        return started.intent
    }

    private fun lockSetUp(activity: Activity): Intent {
        // RESULT_SKIP moves past the installation guide straight to the smart lock setup.
        answer(activity, InstallationInstructionActivity::class.java, InstallationInstructionActivity.RESULT_SKIP)
        // The lock id lock-1 returned here is what the later screens receive and what the activity
        // finally hands back.
        return answer(activity, SmartLockSetupActivity::class.java, Activity.RESULT_OK, Intent().putExtra(LunaIntents.LOCK_EXTRAS_KEY, "lock-1"))
    }

    @Test
    fun aSetUpLocksWifiStepLeadsToItsExistingRemoteDevices() {
        val activity = start()
        lockSetUp(activity)
        // RESULT_OK from the Wi-Fi intro leads to the options screen.
        answer(activity, LockSetupWifiIntroActivity::class.java, Activity.RESULT_OK)
        // START_EXISTING_REMOTE_DEVICE_SETUP is the code the options screen returns for the remote
        // device choice, and the activity opens the existing remote device screen next.
        val options = answer(
            activity, LockSelectWifiOptionActivity::class.java, LockSelectWifiOptionActivity.START_EXISTING_REMOTE_DEVICE_SETUP
        )
        // The options screen gets the lock id under LOCK_EXTRAS_KEY.
        assertEquals("lock-1", options.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        val existing = answer(activity, LockSetupWifiExistingRemoteDeviceActivity::class.java, Activity.RESULT_OK)
        assertEquals("lock-1", existing.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        // The activity is still open after the Wi-Fi step, because the setup completed screen
        // comes before it finishes.
        assertFalse(activity.isFinishing)
        // After setup completed answers with result code 2, the activity is finishing.
        answer(activity, SetupCompletedActivity::class.java, 2)

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent.extras!!
        // The lock id is read back through ISSNewDeviceSetupResultData's bundle tools as
        // LockSetupData.
        assertEquals("lock-1", ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData.LockSetupData>(result)?.lockId)
    }

    @Test
    fun aLockThatSupportsMasterCodeSetupHasItsMasterCodeSetUpBeforeItsWifiStep() {
        // Saved before start(), so the activity finds supportsMasterCodeSetup for lock-1 once the
        // lock setup returns that id.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("lock-1", LockCapabilities().apply { supportsMasterCodeSetup = true })
        val activity = start()
        lockSetUp(activity)
        // The master code screen comes right after the lock setup and gets lock-1.
        val masterCode = answer(activity, MasterCodeSetupActivity::class.java, Activity.RESULT_OK)
        assertEquals("lock-1", masterCode.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        // The Wi-Fi intro follows once the master code screen returns OK.
        assertEquals(LockSetupWifiIntroActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun skippingTheWifiStepHandsTheLockBack() {
        val activity = start()
        lockSetUp(activity)
        // With result code -2 from the Wi-Fi intro, the next screen is setup completed rather than
        // the options.
        answer(activity, LockSetupWifiIntroActivity::class.java, -2)
        answer(activity, SetupCompletedActivity::class.java, Activity.RESULT_CANCELED)
        assertTrue(activity.isFinishing)
        // Even a cancelled setup completed screen ends the activity with RESULT_OK and lock-1 in
        // the result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(
            "lock-1",
            ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData.LockSetupData>(shadowOf(activity).resultIntent.extras!!)?.lockId
        )
    }

    @Test
    fun theInstallGuidesLinkOpensTheWebGuideBeforeTheLockSetupAndBackLeaves() {
        val activity = start()
        // RESULT_OPEN_LINK opens the web install guide before the lock setup.
        answer(activity, InstallationInstructionActivity::class.java, InstallationInstructionActivity.RESULT_OPEN_LINK)
        val webGuide = answer(activity, DeviceInstallationWebviewActivity::class.java, Activity.RESULT_OK)
        // The web guide gets the serial from the start input under serialNumber.
        assertEquals("L1ABC12345", webGuide.getStringExtra("serialNumber"))
        // Once the web guide returns OK, the smart lock setup is started.
        assertEquals(SmartLockSetupActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)

        // A second, separate activity checks the cancel path from the guide.
        val other = start()
        answer(other, InstallationInstructionActivity::class.java, Activity.RESULT_CANCELED)
        assertTrue(other.isFinishing)
        // Cancelling the guide ends the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }

    /** With the entire lock setup flow: a wrong lock found begins the lock setup again; owned locks end it for their reset. */
    @Test
    fun theEntireFlowsWrongLockBeginsAgainAndOwnedLocksEndTheSetup() {
        // With enableLockSetupEntireFlow on, the lock setup runs through
        // LockSetupReskinnedActivity and RegisterLockActivity instead of SmartLockSetupActivity.
        AppFeaturesModel.create(JsonParser.parseString("""{"enableLockSetupEntireFlow":true}""").asJsonObject)
        val activity = start()
        answer(activity, InstallationInstructionActivity::class.java, InstallationInstructionActivity.RESULT_SKIP)
        // The reskinned setup returns the found serial under lock_sn, which leads to
        // RegisterLockActivity.
        answer(activity, LockSetupReskinnedActivity::class.java, Activity.RESULT_OK, Intent().putExtra("lock_sn", "L1ABC12345"))
        // RESULT_RESTART from registration starts LockSetupReskinnedActivity again.
        answer(activity, RegisterLockActivity::class.java, RegisterLockActivity.RESULT_RESTART)
        val reset = Intent().putStringArrayListExtra("lock_list", arrayListOf("lock-o"))
        // RESULT_REMOTE_FACTORY_RESET with a lock_list ends the activity, which passes the same
        // code and list on to its caller.
        answer(activity, LockSetupReskinnedActivity::class.java, SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET, reset)
        assertTrue(activity.isFinishing)
        assertEquals(SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET, shadowOf(activity).resultCode)
        assertEquals(arrayListOf("lock-o"), shadowOf(activity).resultIntent.getStringArrayListExtra("lock_list"))
    }

    @Test
    fun backFromTheWaysToGetOnWifiReturnsToTheIntroduction() {
        val activity = start()
        lockSetUp(activity)
        answer(activity, LockSetupWifiIntroActivity::class.java, Activity.RESULT_OK)
        // Cancelling the options screen starts the Wi-Fi intro again.
        answer(activity, LockSelectWifiOptionActivity::class.java, Activity.RESULT_CANCELED)
        assertEquals(LockSetupWifiIntroActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }
}
