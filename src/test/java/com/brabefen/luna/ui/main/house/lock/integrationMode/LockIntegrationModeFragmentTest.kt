/*
 * A Robolectric test of LockIntegrationModeFragment inside HouseActivity for a stored lock: the
 * page shows the lock's name with the integrated status text, and a LOCKED status event pushed
 * into the view model makes it offer a factory reset. Declining the reset starts the dashboard,
 * which is HomeActivity or KeychainActivity by the new-dashboard feature flag.
 */
package com.brabefen.luna.ui.main.house.lock.integrationMode

import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A lock a partner's system runs, as its lock page shows it (the fragment the page makes for the lock). */
@RunWith(RobolectricTestRunner::class)
class LockIntegrationModeFragmentTest {

    @Test
    fun theLockShowsAsIntegratedAndOnceItReportsItsOwnStateAResetIsOfferedOrTheDashboardOpens() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-im", "Home")).save()
        LockData(Lock("lock-im").apply { name = "Gate"; setHouseID("house-im") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-im", "lock-im")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = LockIntegrationModeFragment.newInstance("lock-im")
        // commitNow attaches the fragment at once, so its binding can be read next.
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, fragment).commitNow()

        assertEquals("Gate", fragment.binding.lockmanLockNameTextview.text.toString())
        assertEquals(activity.getString(R.string.lockman_lock_status_integrated), fragment.binding.lockmanLockStatusTextview.text.toString())

        // The status is written straight into the view model's LiveData, as an event report from
        // the lock would arrive.
        fragment.viewModel.lockStatus.value = ViewModelResult.Success(OperationType.EVENT, LockStatus.LOCKED, null)
        // Idling the main looper delivers the value to the fragment's observer, which shows the
        // dialog.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.lock_manager_factory_reset_dialog_title), dialog.titleView.text.toString())
        // The negative button declines the reset and leaves for the dashboard.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        // The expected screen follows the same flag the app reads.
        val dashboard = if (AppFeaturesModel.isEnableNewDashboard()) HomeActivity::class.java else KeychainActivity::class.java
        assertEquals(dashboard.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
