package com.brabefen.luna.ui.settings

import android.content.DialogInterface
import android.view.View
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.house.settings.SettingsTabFragment
import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity
import com.brabefen.luna.ui.settings.lock.DoorAjarNotificationsActivity
import com.brabefen.luna.ui.settings.pulselength.PulseLengthAdjustmentActivity
import com.brabefen.luna.ui.settings.reset.LockFactoryResetActivityV2
import com.brabefen.luna.ui.setup.lock.handing.view.HandingLockActivity
import com.brabefen.luna.utils.LunaIntents
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.commons.widgets.TitledViewGroup
import org.robolectric.shadows.ShadowDialog
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.DualLockViewModel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.HostHardwareLockInfo
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.ui.settings.bridge.WifiSignalStrengthActivity
import com.brabefen.luna.ui.settings.dualLock.RegisterDualLockActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.ui.settings.matter.MatterSettingsActivity
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.UnlockAtTimeActivity
import com.brabefen.luna.ui.settings.vacationMode.VacationModeSettingsActivity
import com.brabefen.luna.ui.smartAlerts.activity.NewSmartAlertActivity
import com.brabefen.luna.ui.smartAlerts.activity.SmartAlertsActivity
import com.quabevan.model.data.capabilities.MatterInfo
import com.quabevan.model.data.capabilities.NetworkStack
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.structure.BaseModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The house's device list opens a lock's settings; its rows open the screens of each setting. */
@RunWith(RobolectricTestRunner::class)
class LockSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val saved = mutableListOf<BaseModel>()
    private var controller: ActivityController<LockSettingsActivity>? = null

    /** The screen pauses background sync while it shows: stopping it turns sync on again for the next tests. */
    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        saved.forEach { it.delete() }
        com.brabefen.ble2.BrabeFenBluetoothManager.getInstance().connectionFactory = null
        User.setCurrentUser(null)
    }

    /** A lock on a bridge, stored with [capabilities] (none when null), its settings opened as the device list opens them. */
    private fun open(lockId: String, capabilities: LockCapabilities?): LockSettingsActivity {
        app.initToLevel(2)
        val lock = Lock(lockId).apply { name = "Front"; serial = "S-$lockId"; setHouseID("house-s") }
        saved += LockData(lock).also { it.save() }
        saved += BridgeData(Bridge("bridge-$lockId", "B-$lockId").apply { lockIds = listOf(lockId) }).also { it.save() }
        if (capabilities != null) LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lockId, capabilities)
        return Robolectric.buildActivity(LockSettingsActivity::class.java, LockSettingsActivity.createIntent(app, lock))
            .setup().also { controller = it }.get()
    }

    @Test
    fun theLocksSettingsShowItsRowsAndOpenVacationModeAndMatter() {
        val activity = open("L-ls1", LockCapabilities().apply {
            supportsVacationMode = true
            matterInfo = MatterInfo(enabled = true, networkStacks = listOf(NetworkStack.WIFI))
        })

        assertEquals("Front", activity.supportActionBar!!.title)
        val vacation = activity.findViewById<View>(R.id.lockSettingsVacationMode)
        val matter = activity.findViewById<View>(R.id.lockSettingsMatterContainer)
        assertEquals(View.VISIBLE, vacation.visibility)
        assertEquals(View.VISIBLE, matter.visibility)

        vacation.performClick()
        val vacationIntent = shadowOf(activity).nextStartedActivity
        assertEquals(VacationModeSettingsActivity::class.java.name, vacationIntent.component!!.className)
        assertEquals("L-ls1", vacationIntent.getStringExtra(VacationModeSettingsActivity.LOCK_EXTRAS_KEY))

        matter.performClick()
        val matterIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MatterSettingsActivity::class.java.name, matterIntent.component!!.className)
        assertEquals("L-ls1", matterIntent.getStringExtra(MatterSettingsActivity.EXTRA_LOCK_ID))
    }

    @Test
    fun aLockWithoutVacationModeOrMatterHidesTheirRows() {
        val activity = open("L-ls2", LockCapabilities())

        // The rows follow the lock's refresh, which ends on a background thread.
        val vacation = activity.findViewById<View>(R.id.lockSettingsVacationMode)
        waitUntil(500) { vacation.visibility == View.GONE }
        assertEquals(View.GONE, vacation.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lockSettingsPlatformsGroup).visibility)
    }

    @Test
    fun aLockStoredWithoutCapabilitiesOpensItsSettingsAsALockWithNone() {
        val activity = open("L-ls14", null)

        assertEquals("Front", activity.supportActionBar!!.title)
        val vacation = activity.findViewById<View>(R.id.lockSettingsVacationMode)
        waitUntil(500) { vacation.visibility == View.GONE }
        assertEquals(View.GONE, vacation.visibility)
    }

    @Test
    fun theUnlockRowOfALockWithScheduledUnlockOpensUnlockAtATime() {
        val activity = open("L-ls3", LockCapabilities().apply {
            supportsAutoUnlockScheduled = true
            hostHardwareLockInfo = HostHardwareLockInfo.fromJson(
                JsonParser.parseString("""{"supportsAutoUnlockScheduled":true}""").asJsonObject)
        })

        activity.findViewById<View>(R.id.lockSettingsAutounlockContainer).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(UnlockAtTimeActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun theActiveMonitoringRowOpensTheLocksSmartAlertsWhichListThemAndAddOne() {
        BrabeFenAPIClient.createSmartAlerts(SmartAlert(deviceID = "L-ls4", alertType = SmartAlert.TYPE_EVENT,
            event = SmartAlert.EVENT_JAMMED)).blockingGet()
        val settings = open("L-ls4", LockCapabilities())

        settings.findViewById<View>(R.id.lockSettingsActiveMonitoringContainer).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(SmartAlertsActivity::class.java.name, intent.component!!.className)
        val alerts = Robolectric.buildActivity(SmartAlertsActivity::class.java, intent).setup().get()
        waitUntil(500) { alerts.adapter.itemCount == 1 }
        assertEquals(1, alerts.adapter.itemCount)

        alerts.binding.addSmartAlerts.performClick()
        assertEquals(NewSmartAlertActivity::class.java.name, shadowOf(alerts).nextStartedActivity.component!!.className)
    }

    /** Of two locks in the cloud, the one whose Name row is used takes the name typed in the dialog; the other keeps its own. */
    @Test
    fun theNameRowRenamesTheLockInTheCloud() {
        for ((id, name) in listOf("L-ls6" to "Front", "L-ls7" to "Side")) {
            val post = java.net.URL(cloud.baseUrl() + "locks").openConnection() as java.net.HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/json")
            post.outputStream.use { it.write("""{"LockID":"$id","LockName":"$name","HouseID":"house-s"}""".toByteArray()) }
            assertEquals(200, post.responseCode)
        }
        val activity = open("L-ls6", LockCapabilities())

        activity.findViewById<View>(R.id.lockSettingsName).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<EditText>(2131428486).setText("  Back door ")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val name = activity.findViewById<RippleTitleValueView>(R.id.lockSettingsName)
        waitUntil { name.valueView.text == "Back door" }

        assertEquals("Back door", name.valueView.text.toString())
        assertEquals(listOf("Back door", "Side"), listOf("L-ls6", "L-ls7").map {
            JsonParser.parseString(cloud.get("locks/$it")).asJsonObject["LockName"].asString
        })
    }

    /** The user's locks [first] and [second] in the cloud, synced by the app; [first]'s settings opened. */
    private fun openSynced(first: String, second: String): LockSettingsActivity {
        syncLocksFromCloud(cloud, "$first@example.com", """{"LockID":"$first","LockName":"Front","SerialNumber":"S-$first"}""",
            """{"LockID":"$second","LockName":"Back","SerialNumber":"S-$second"}""")
        return Robolectric.buildActivity(LockSettingsActivity::class.java, LockSettingsActivity.createIntent(app, Lock(first)))
            .setup().also { controller = it }.get()
    }

    /** Of two locks, the one on its own Wi-Fi (a bridge in the lock) shows the signal test, which reads its bridge's network. */
    @Test
    fun theSignalTestRowOfALockOnItsOwnWifiRunsTheTestThroughItsBridge() {
        cloud.post("bridges", """{"mfgBridgeID":"B-ls10","lockID":"L-ls10","model":"LOCK"}""")
        cloud.post("bridges/online", """{"serial":"B-ls10","networkSSID":"Home"}""")
        val activity = openSynced("L-ls10", "L-ls11")

        val row = activity.findViewById<View>(R.id.lockSettingsWifiSignalContainer)
        waitUntil(500) { row.visibility == View.VISIBLE }
        row.performClick()
        val test = Robolectric.buildActivity(WifiSignalStrengthActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val network = test.findViewById<TextView>(R.id.networkValue)
        waitUntil { network.text.toString() == "Home" }
        assertEquals("Home", network.text.toString())
    }

    /** Of two locks each on a bridge of its own, the disconnect row of one takes it off its bridge; the other stays on its own. */
    @Test
    fun theDisconnectRowOfALockOnAStandaloneBridgeTakesItOffThatBridgeOnly() {
        val bridges = listOf("L-ls12", "L-ls13").map { lock ->
            JsonParser.parseString(cloud.post("bridges", """{"mfgBridgeID":"B-$lock","lockID":"$lock","model":"CORONADO"}""")).asJsonObject["bridgeID"].asString
        }
        // The row needs the lock's Bluetooth link.
        val locks = LockPeripheralLink.twoLocksInReach(cloud, "L-ls12", "L-ls13")
        val activity = openSynced("L-ls12", "L-ls13")

        val row = activity.findViewById<View>(R.id.lockSettingsDisconnectWifiContainer)
        val dialog = { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Tapped until the lock's Bluetooth link has enabled the row and its dialog opens.
        waitUntil(500, 10, locks.scan) { dialog()?.isShowing == true || false.also { if (row.visibility == View.VISIBLE) row.performClick() } }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val locksOn = { bridge: String -> JsonParser.parseString(cloud.get("bridges/$bridge")).asJsonObject.getAsJsonArray("lockIds").map { it.asString } }
        waitUntil { locksOn(bridges[0]).isEmpty() }
        assertEquals(listOf(emptyList(), listOf("L-ls13")), bridges.map(locksOn))
    }

    /** Of two locks in reach, the Shabbat switch in one's settings writes the mode to that lock only; its settings reopened show it on. */
    @Test
    fun theShabbatSwitchWritesTheModeToTheLockAndTheReopenedSettingsShowIt() {
        User.setCurrentUser(User("user-s"))
        val locks = LockPeripheralLink.twoLocksInReach(cloud, "L-ls8", "L-ls9", "house-s")
        val shabbat = LockCapabilities().apply { supportsShabbatMode = true }
        val activity = open("L-ls8", shabbat)
        val switch = activity.findViewById<CompoundButton>(R.id.lockSettingsShabbatModeSwitch)
        waitUntil(500, 10, locks.scan) { activity.lock.hasOpenBLConnection() && switch.isEnabled }

        switch.isChecked = true
        waitUntil(500, 10, locks.scan) { locks.opened.getParameter("SHABBAT_MODE_ENABLED") == 1 }
        assertEquals(listOf(1, 0), listOf(locks.opened, locks.other).map { it.getParameter("SHABBAT_MODE_ENABLED") })

        controller!!.pause().stop().destroy()
        val reopened = open("L-ls8", shabbat).findViewById<CompoundButton>(R.id.lockSettingsShabbatModeSwitch)
        waitUntil(500, 10, locks.scan) { reopened.isChecked }
        assertTrue(reopened.isChecked)
    }

    /** The stand-ins of the two locks of [twoLockHouse]. */
    private lateinit var locks: LockPeripheralLink.TwoLocks

    /**
     * A new user's house on the cloud, synced by the app after its sign-in, with two locks in reach: [sa], an SA lock
     * with a module whose capabilities give the master code setting and handing, and [bridged], on a bridge, with
     * DoorSense and the primary dual lock; neither offers the inside-button setting; both have the capabilities [both]
     * adds. Gives the settings each lock's row on the house's settings tab opens, by lock id.
     */
    private fun twoLockHouse(sa: String, bridged: String, both: String = ""): Map<String, Intent> {
        locks = LockPeripheralLink.twoLocksInReach(cloud, sa, bridged, serial = "SA1-$sa")
        locks.opened.fitModule("M1-$sa")
        cloud.put("devices/capabilities/SA1-$sa", """{"supportsMasterCodeLockSetting":true,"requiresHanding":true$both}""")
        cloud.put("devices/capabilities/S-$bridged", """{"doorSense":true,"hasMagnetometer":true,"supportsPrimaryDualLock":true$both}""")
        val post = java.net.URL(cloud.baseUrl() + "bridges").openConnection() as java.net.HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use { it.write("""{"mfgBridgeID":"B-$bridged","lockID":"$bridged"}""".toByteArray()) }
        val bridgeId = JsonParser.parseString(post.inputStream.use { it.readBytes().decodeToString() }).asJsonObject["id"].asString
        val houseId = syncLocksFromCloud(cloud, "lena@example.com",
            """{"LockID":"$sa","LockName":"Front","SerialNumber":"SA1-$sa"}""",
            """{"LockID":"$bridged","LockName":"Back","SerialNumber":"S-$bridged","Bridge":{"_id":"$bridgeId","mfgBridgeID":"B-$bridged"}}""")

        val opener = LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(app, houseId).intents.last()
        val house = Robolectric.buildActivity(HouseActivity::class.java, opener).setup().get()
        val tab = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as SettingsTabFragment
        val doors = tab.requireView().findViewById<RecyclerView>(R.id.settings_tab_recycler)
        val frame = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        waitUntil(step = frame) { doors.adapter?.itemCount == 2 }
        val rows = (0 until 2).associate { position ->
            doors.scrollToPosition(position)
            var row: View? = null
            waitUntil(step = frame) {
                row = doors.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.device_settings_text)
                row != null
            }
            (row!!.parent as View).performClick()
            shadowOf(house).nextStartedActivity.let { it.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)!! to it }
        }
        house.finish()
        return rows
    }

    /**
     * The settings [intent] opens, once its lock is on the app's Bluetooth link, the settings read over it (the rows
     * that need the link enabled, such as the calibrate row's title) and the [rows] shown and enabled.
     */
    private fun connected(intent: Intent, vararg rows: Int): LockSettingsActivity {
        controller?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(LockSettingsActivity::class.java, intent).setup().also { controller = it }.get()
        waitUntil(500, 10, locks.scan) {
            activity.lock.hasOpenBLConnection() && activity.findViewById<View>(R.id.lockSettingsCalibrateTitle).isEnabled &&
                rows.all { activity.findViewById<View>(it).let { row -> row.isShown && row.isEnabled } }
        }
        return activity
    }

    /**
     * The page the row [id] of [settings] opens on a touch (at once or after a cloud query), with the lock it is for;
     * the row must show and be enabled.
     */
    private fun opened(settings: LockSettingsActivity, id: Int): Pair<String, String?> {
        val row = settings.findViewById<View>(id)
        assertTrue(row.isShown && row.isEnabled)
        row.performClick()
        var started: Intent? = null
        waitUntil { shadowOf(settings).nextStartedActivity?.also { started = it } != null }
        val intent = started!!
        return intent.component!!.className to (intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)
            ?: intent.getStringExtra(ModuleEnrollmentActivity.LOCKID) ?: intent.getStringExtra(SmartAlertsActivity.KEY_DEVICE_ID))
    }

    /** Neither lock offers the inside-button setting: the rows beside it still show and open their pages. */
    @Test
    fun theLockControlRowsShowWithoutTheInsideButtonSettingAndOpenTheirPages() {
        val settings = twoLockHouse("L-lc1", "L-lc2")
        val controls = intArrayOf(R.id.lockSettingsProgrammingCodeContainer, R.id.lockSettingsCalibrateContainer,
            R.id.lockSettingsHandingCalibration, R.id.lockSettingsPulseLengthAdjustmentContainer)
        val sa = connected(settings.getValue("L-lc1"), *controls)
        assertEquals(View.GONE, sa.findViewById<View>(R.id.lockSettingsLockControlsGroup).visibility)
        assertEquals(
            listOf(MasterCodeSettingActivity::class.java, LockCalibrationActivity::class.java, HandingLockActivity::class.java,
                PulseLengthAdjustmentActivity::class.java).map { it.name to "L-lc1" },
            controls.map { opened(sa, it) },
        )

        val bridged = connected(settings.getValue("L-lc2"), R.id.lockSettingsDualLock)
        waitUntil(500) { bridged.dualLockViewModel.viewState.value is ViewModelResult.Success }
        assertEquals(DualLockViewModel.ViewState.NotSetUpPrimaryLock,
            (bridged.dualLockViewModel.viewState.value as ViewModelResult.Success).value)
        assertEquals(RegisterDualLockActivity::class.java.name to "L-lc2", opened(bridged, R.id.lockSettingsDualLock))
    }

    /** The dual lock row's page links the other lock of the house; linking it again with other choices replaces the pair's rules. */
    @Test
    fun theDualLockPageLinksTheOtherLockAndLinkingAgainReplacesTheRules() {
        val settings = twoLockHouse("L-dl1", "L-dl2", ",\"supportsSecondaryDualLock\":true")
        val bridged = connected(settings.getValue("L-dl2"), R.id.lockSettingsDualLock)
        waitUntil(500) { bridged.dualLockViewModel.viewState.value is ViewModelResult.Success }
        bridged.findViewById<View>(R.id.lockSettingsDualLock).performClick()
        var started: Intent? = null
        waitUntil { shadowOf(bridged).nextStartedActivity?.also { started = it } != null }
        for (lockTogether in listOf(true, false)) {
            val page = Robolectric.buildActivity(RegisterDualLockActivity::class.java, started).setup().get()
            page.findViewById<android.widget.RadioGroup>(R.id.register_dual_lock_candidates).getChildAt(0).performClick()
            page.findViewById<android.widget.CheckBox>(R.id.register_dual_lock_lock_together).isChecked = lockTogether
            page.findViewById<android.widget.CheckBox>(R.id.register_dual_lock_unlock_together).isChecked = true
            page.findViewById<android.widget.CheckBox>(R.id.register_dual_lock_secure_together).isChecked = false
            page.findViewById<View>(R.id.register_dual_lock_button).performClick()
            waitUntil(500) { page.isFinishing }
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(page).resultCode)
        }
        val groups = JsonParser.parseString(java.net.URL(cloud.baseUrl() + "devicegroups?deviceId=L-dl2").readText()).asJsonObject["groups"].asJsonArray
        // Unlock together alone is one rule, from this lock to the other.
        assertEquals(listOf("L-dl2 unlock L-dl1"), groups.single().asJsonObject["rules"].asJsonArray.map { it.asJsonObject.let { r -> r["producerId"].asString + " " + r["producerEventType"].asString + " " + r["consumerId"].asString } })
    }

    /** Each lock's module row opens the module enrolment of that lock (which reads the module, or its absence, from the lock). */
    @Test
    fun theModuleRowOpensTheModuleEnrolmentOfEachLock() {
        val settings = twoLockHouse("L-me1", "L-me2")
        assertEquals(
            listOf("L-me1", "L-me2").map { ModuleEnrollmentActivity::class.java.name to it },
            listOf("L-me1", "L-me2").map { opened(connected(settings.getValue(it), R.id.yaleSmartModule), R.id.yaleSmartModule) },
        )
    }

    /**
     * Of two locks, each row title its settings show (module, master code, handing, calibrate, …) reads a title, and none
     * stands alone: the Smart alerts and reset rows hold their titles and open smart alerts and the reset of that lock.
     */
    @Test
    fun theRowsEachLocksSettingsShowHaveTitles() {
        val settings = twoLockHouse("L-rt1", "L-rt2")
        val titles = intArrayOf(R.id.lockSettingsInstallationInstructionTitle, R.id.lockSettingsCalibrateTitle,
            R.id.lockSettingsHandingCalibrationTitle, R.id.lockSettingsPulseLengthAdjustmentTitle,
            R.id.lockSettingsProgrammingCodeTitle, R.id.lockSettingsSmartAlert,
            R.id.lockSettingsMultiPointNotificationMessage, R.id.lockSettingsEventTriggerTime,
            R.id.lockSettingsRecordVideoWhenUserOperatesLockTitle, R.id.lockSettingsRecordVideoIfLockIsTamperedTitle,
            R.id.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle,
            R.id.lockSettingsDisableCameraWhenUnlockingLockTitle, R.id.lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle,
            R.id.lockSettingsZwaveTitle, R.id.lockSettingsUnityDevice, R.id.lockSettingsUnityKeypad,
            R.id.lockSettingsConnectWifiTitle, R.id.lockSettingsSwitchWifiTitle, R.id.lockSettingsDisconnectWifiTitle,
            R.id.lockSettingsWifiConnectionTitle, R.id.lockSettingsShabbatModeMessage, R.id.currentWifiStatusTitle,
            R.id.yaleSmartModule, R.id.lockSettingsHideEntyCodesSwitch, R.id.lockSettingsSecureRemoteAccessSwitch,
            R.id.lockSettingsDisableEntryCodesSecureModeSwitch, R.id.lockSettingsEnableLegacyTagSwitch,
            R.id.lockSettingsNotifyWhenOffline, R.id.lockSettingsMultiPointNotification, R.id.lockSettingsSoundsSwitch,
            R.id.lockSettingsMotionAlert, R.id.lockSettingsShabbatModeSwitch, R.id.lockSettingsResetTitle)
        val ripples = intArrayOf(R.id.lockSettingsName, R.id.lockSettingsYaleDotContainer, R.id.lockSettingsAutoLockContainer,
            R.id.lockSettingsAutoReLockContainer, R.id.lockSettingsAutounlockContainer, R.id.lockSettingsAutoOpenContainer,
            R.id.lockSettingsAutoCloseContainer, R.id.lockSettingsUnlatchTimeContainer, R.id.lockSettingsLowBatteryUnlockContainer,
            R.id.lockSettingsDoorsenseContainer, R.id.lockSettingsDoorAjarNotification)
        val groups = intArrayOf(R.id.lockSettingsInformationGroup, R.id.lockSettingsAutomationGroup, R.id.lockSettingsDoorsenseGroup,
            R.id.lockSettingsLockControlsGroup, R.id.lockSettingsSecurityGroup, R.id.lockSettingsNotificationsGroup,
            R.id.lockSettingsSoundsGroup, R.id.lockSettingsMotionDetectionGroup, R.id.lockSettingsPlatformsGroup,
            R.id.externalPlatforms, R.id.lockSettingsHomeIntegrationsFrame, R.id.lockSettingsUnityFrame, R.id.lockSettingsUtilitiesGroup)
        val titled = mapOf(R.id.lockSettingsActiveMonitoringContainer to R.id.lockSettingsSmartAlert,
            R.id.lockSettingsResetContainer to R.id.lockSettingsResetTitle)
        for ((lock, rows) in listOf("L-rt1" to intArrayOf(R.id.lockSettingsHandingCalibration, R.id.yaleSmartModule),
                "L-rt2" to intArrayOf(R.id.yaleSmartModule))) {
            val activity = connected(settings.getValue(lock), *rows, *titled.keys.toIntArray())
            val views = titles.toList().associateWith { activity.findViewById<TextView>(it) } +
                ripples.toList().associateWith { activity.findViewById<RippleTitleValueView>(it).titleView } +
                groups.toList().associateWith { activity.findViewById<TitledViewGroup>(it).titleView }
            assertEquals(lock, emptyList<String>(), views.filter { (id, title) -> activity.findViewById<View>(id).isShown &&
                title.text.isBlank() }.map { app.resources.getResourceEntryName(it.key) })
            assertEquals(titled.keys.toList(), titled.values.map { (activity.findViewById<View>(it).parent as View).id })
            assertEquals(listOf(SmartAlertsActivity::class.java.name to lock, LockFactoryResetActivityV2::class.java.name to lock),
                titled.keys.map { opened(activity, it) })
        }
    }

    /**
     * Of two locks with Shabbat mode, off at both, the Name and master-code rows open on a touch once the settings have
     * read the lock (the second offers no master-code setting); with the mode on at the first lock they stay off.
     */
    @Test
    fun theRowsOfLocksWithShabbatModeOffOpenOnceReadAndStayOffWithItOn() {
        val settings = twoLockHouse("L-sm1", "L-sm2", ""","supportsShabbatMode":true""")
        val renames = { activity: LockSettingsActivity ->
            activity.findViewById<View>(R.id.lockSettingsName).let { it.isEnabled && it.performClick() }
            LockSettingsActivity.getRenameDialog(activity)?.isShowing == true
        }
        val sa = connected(settings.getValue("L-sm1"), R.id.lockSettingsName, R.id.lockSettingsProgrammingCodeContainer)
        assertTrue(renames(sa))
        assertEquals(MasterCodeSettingActivity::class.java.name to "L-sm1", opened(sa, R.id.lockSettingsProgrammingCodeContainer))
        assertTrue(renames(connected(settings.getValue("L-sm2"), R.id.lockSettingsName)))

        locks.opened.setParameterAtLock("SHABBAT_MODE_ENABLED", 1)
        val on = connected(settings.getValue("L-sm1"))
        waitUntil(500, 10, locks.scan) { on.findViewById<CompoundButton>(R.id.lockSettingsShabbatModeSwitch).isChecked }
        assertTrue(on.findViewById<CompoundButton>(R.id.lockSettingsShabbatModeSwitch).isChecked)
        assertFalse(renames(on))
        assertFalse(on.findViewById<View>(R.id.lockSettingsProgrammingCodeContainer).isEnabled)
    }

    /**
     * The door state is read from the lock with DoorSense: its door-ajar row shows the default time (the cloud gives
     * none) and opens the door-ajar page; the lock without DoorSense shows no door-ajar row.
     */
    @Test
    fun theDoorAjarRowOfTheLockWithDoorSenseFollowsTheDoorStateItReads() {
        val settings = twoLockHouse("L-da1", "L-da2")
        val doorSense = connected(settings.getValue("L-da2"), R.id.lockSettingsDoorAjarNotification)
        assertEquals(DoorState.CLOSED, doorSense.lock.doorState)
        assertEquals(app.getString(2132084434, 2),
            doorSense.findViewById<RippleTitleValueView>(R.id.lockSettingsDoorAjarNotification).valueView.text.toString())
        assertEquals(DoorAjarNotificationsActivity::class.java.name to "L-da2", opened(doorSense, R.id.lockSettingsDoorAjarNotification))

        val sa = connected(settings.getValue("L-da1"), R.id.yaleSmartModule)
        assertFalse(sa.findViewById<View>(R.id.lockSettingsDoorAjarNotification).isShown)
    }
}
