package com.brabefen.luna.ui.main.house

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.getDotContentFromActivityIntent
import com.brabefen.luna.dot.model.putDotContent
import com.brabefen.luna.ui.main.house.activityFeed.ActivityFeedFragment
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.settings.accessManagement.guestlist.view.GuestListFragment
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * One house: the host of the house's device pages ([DeviceManagerFragment]), sharing one [HouseViewModel]
 * with them. Opened from the house list, a favourite house at launch, a Dot tap or a notification.
 */
@AndroidEntryPoint
class HouseActivity : AppCompatActivity() {

    /** Shared with the device pages (they ask for it scoped to this activity). */
    private val houseViewModel: HouseViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> {
                it.create(intent.getStringExtra(HOUSE_EXTRA))
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house)
        // The keychain opens the house of an alarm that went off, or that a notification names, on the alarm's page,
        // once the house's devices are shown.
        var openAlarm = savedInstanceState == null && (intent.getBooleanExtra(KeychainActivity.ALARM_TRIGGERED, false) ||
            intent.getStringExtra(KeychainActivity.ALARM_NAVIGATION) == KeychainActivity.NAVIGATE_TO_ALARM_DASHBOARD)
        houseViewModel.getHouseLiveData().observe(this) { resource ->
            resource.data?.let { title = it.name }
            if (openAlarm && resource.data != null) {
                openAlarm = false
                houseViewModel.notifyAlarmActivated()
            }
        }
        // The house list opens the house on its activity feed for an alarm's notification, and an invitation or a
        // finished setup on its guest list; else the device pages open, on the lock the intent names.
        val houseId = intent.getStringExtra(HOUSE_EXTRA)
        if (savedInstanceState == null && houseId != null) {
            val fragment =
                if (intent.getStringExtra(KeychainActivity.ALARM_NAVIGATION) == KeychainActivity.NAVIGATE_TO_ACTIVITY_FEED) {
                    ActivityFeedFragment.newInstance(houseId)
                } else if (intent.getStringExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY) == LunaIntents.PAGE_GUEST_LIST) {
                    GuestListFragment.newInstance(houseId)
                } else {
                    DeviceManagerFragment.newInstance(
                        houseId,
                        intent.getStringExtra(LOCK_EXTRA),
                        intent.getDotContentFromActivityIntent()
                    )
                }
            supportFragmentManager.beginTransaction()
                .replace(R.id.house_fragment_container, fragment)
                .commit()
        }
    }

    /** A Dot tapped while the house is open: its lock's page runs the Dot's operation. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val dotContent = intent.getDotContentFromActivityIntent() ?: return
        val lockId = intent.getStringExtra(LOCK_EXTRA) ?: return
        val deviceManager =
            supportFragmentManager.findFragmentById(R.id.house_fragment_container) as? DeviceManagerFragment ?: return
        if (deviceManager.hasAFullyCreatedView()) {
            deviceManager.openLockAndPerformDotTap(dotContent, lockId)
        } else {
            deviceManager.dotHasBeenTappedAfterInstantiation(dotContent, lockId)
        }
    }

    companion object {
        private const val HOUSE_EXTRA = LunaIntents.HOUSE_EXTRAS_KEY
        private const val LOCK_EXTRA = LunaIntents.LOCK_EXTRAS_KEY

        @JvmStatic
        fun createIntent(context: Context, houseId: String?): Intent =
            Intent(context, HouseActivity::class.java).putExtra(HOUSE_EXTRA, houseId)

        /** Opens the house with the device [lockId] selected. */
        @JvmStatic
        fun createIntent(context: Context, houseId: String?, lockId: String?): Intent =
            createIntent(context, houseId).putExtra(LOCK_EXTRA, lockId)

        /** Back to the house, on its guest list, once a user was invited or a code was set up. */
        @JvmStatic
        fun createIntentToGuestList(context: Context, houseId: String?): Intent =
            createIntent(context, houseId)
                .putExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY, LunaIntents.PAGE_GUEST_LIST)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        /** Opens the house on [lockId] to run the operation of a Dot tap. */
        @JvmStatic
        fun createIntentDot(context: Context, houseId: String?, lockId: String?, dotContent: DotContent?): Intent =
            createIntent(context, houseId, lockId).putDotContent(dotContent)
    }
}
