/*
 * Opens AutoUnlockWizardActivity with the lock-id extra that a lock's settings screen passes, and
 * checks how it reacts to the stored locks and their location records. For a known lock, the
 * wizard opens without a dialog and creates a location record. It warns when another lock in the
 * same house already has auto-unlock on, and it finishes at once for an id that matches no stored
 * lock. When checkFinalLocation is called with a position near the existing record, it saves that
 * position without showing a dialog.
 */
package com.brabefen.luna.autounlock.ui

import android.content.Intent
import android.location.Location
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The Auto-Unlock wizard, opened from a lock's settings for the lock it names. */
@RunWith(RobolectricTestRunner::class)
class AutoUnlockWizardActivityTest {

    /**
     * Saves a lock named "Door" plus its id under the given house, and returns it for later
     * location setup.
     */
    private fun storedLock(id: String, houseId: String) =
        Lock(id).apply { name = "Door $id"; setHouseID(houseId) }.also { LockData(it).save() }

    /** As the lock's settings open it. */
    private fun wizardFor(lockId: String) = Intent(ApplicationProvider.getApplicationContext(), AutoUnlockWizardActivity::class.java)
        .putExtra("com.brabefen.lock_extras_key", lockId)

    @Test
    fun theWizardOpensForTheLockAndKeepsALocationRecordForIt() {
        Luna.getApp().initToLevel(1)
        storedLock("au-lock-1", "au-house-1")

        // setup drives the activity through its full start-up, so anything done on create or
        // resume has already run.
        val activity = Robolectric.buildActivity(AutoUnlockWizardActivity::class.java, wizardFor("au-lock-1")).setup().get()

        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.unlock_wizard_main_title), activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The lock had no location record before; opening the wizard creates one.
        assertNotNull(DeviceLocation.ofDevice("au-lock-1"))
        // Passes when no dialog was ever made or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun anotherLockOfTheHouseWithAutoUnlockOnIsWarnedOfAndAnUnknownLockClosesTheWizard() {
        Luna.getApp().initToLevel(1)
        val other = storedLock("au-lock-2", "au-house-2")
        storedLock("au-lock-3", "au-house-2")
        // au-lock-2 shares au-house-2 with au-lock-3 and has auto-unlock on, which triggers the
        // warning for au-lock-3.
        DeviceLocation(other).apply { enableAutoUnlock(true) }.save()

        Robolectric.buildActivity(AutoUnlockWizardActivity::class.java, wizardFor("au-lock-3")).setup()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)

        // Only create is run, because the activity finishes itself for an id that matches no
        // stored lock.
        val unknown = Robolectric.buildActivity(AutoUnlockWizardActivity::class.java, wizardFor("no-such-lock")).create().get()
        assertTrue(unknown.isFinishing)
    }

    @Test
    fun rerunningTheWizardAtTheLocksOwnPlaceSavesThePhonesPosition() {
        Luna.getApp().initToLevel(1)
        val lock = storedLock("au-lock-4", "au-house-4")
        // The stored auto-unlock point is 52.37, 4.89; the phone position below differs by 0.0001
        // degrees, roughly 11 m.
        DeviceLocation(lock).apply { setLocation(52.37, 4.89); enableAutoUnlock(true) }.save()
        val activity = Robolectric.buildActivity(AutoUnlockWizardActivity::class.java, wizardFor("au-lock-4")).setup().get()

        // The phone's position arrives a few metres from where the lock's auto-unlock already is.
        val here = Location("gps").apply { latitude = 52.3701; longitude = 4.8901 }
        // checkFinalLocation is called directly with a freshly built dialog and the phone's
        // position.
        activity.checkFinalLocation(lock, MaterialDialog.Builder(activity).build(), here)

        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        // The stored latitude now matches the phone's 52.3701, not the earlier 52.37.
        assertEquals(52.3701, DeviceLocation.ofDevice("au-lock-4")!!.latitude, 1e-9)
    }
}
