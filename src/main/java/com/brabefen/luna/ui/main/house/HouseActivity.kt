package com.brabefen.luna.ui.main.house

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.getDotContentFromActivityIntent
import com.brabefen.luna.dot.model.putDotContent
import com.brabefen.luna.ui.main.house.activityFeed.ActivityFeedFragment
import com.brabefen.luna.ui.main.house.settings.SettingsTabFragment
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.settings.accessManagement.guestlist.view.GuestListFragment
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.busEvents.HouseTabExitEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.google.android.material.bottomnavigation.BottomNavigationView
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * One house: the host of the house's pages — its devices ([DeviceManagerFragment]), activity feed, guest list and
 * settings, chosen on its tab bar — sharing one [HouseViewModel] with them. Opened from the house list, a favourite
 * house at launch, a Dot tap or a notification.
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
        // Opened on the doorbell's page: the device pages show the house's camera once they have laid out its devices.
        var openDoorbell = savedInstanceState == null &&
            intent.getStringExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY) == LunaIntents.PAGE_DOORBELL
        val tabs = findViewById<BottomNavigationView>(R.id.house_tabs)
        houseViewModel.getHouseLiveData().observe(this) { resource ->
            resource.data?.let { title = it.name }
            if (openAlarm && resource.data != null) {
                openAlarm = false
                houseViewModel.notifyAlarmActivated()
            }
            val house = resource.data
            if (openDoorbell && house != null) {
                openDoorbell = false
                tabs.post { houseViewModel.setActiveDashboardCardIndex(3, house.houseDoorbells().firstOrNull()?.getID().orEmpty()) }
            }
        }
        // The house list opens the house on its activity feed for an alarm's notification, and an invitation or a
        // finished setup on its guest list; a page the intent names opens (settings); else the device pages open, on
        // the lock the intent names.
        val houseId = intent.getStringExtra(HOUSE_EXTRA)
        if (savedInstanceState == null && houseId != null) {
            val page =
                if (intent.getStringExtra(KeychainActivity.ALARM_NAVIGATION) == KeychainActivity.NAVIGATE_TO_ACTIVITY_FEED) {
                    R.id.house_tab_activity_feed
                } else if (intent.getStringExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY) == LunaIntents.PAGE_GUEST_LIST) {
                    R.id.house_tab_guest_list
                } else if (intent.getStringExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY) == LunaIntents.PAGE_SETTINGS) {
                    R.id.house_tab_settings
                } else {
                    R.id.house_tab_devices
                }
            val fragment =
                if (page == R.id.house_tab_devices) {
                    DeviceManagerFragment.newInstance(
                        houseId,
                        intent.getStringExtra(LOCK_EXTRA),
                        intent.getDotContentFromActivityIntent()
                    )
                } else {
                    pageOf(page, houseId)
                }
            tabs.selectedItemId = page
            supportFragmentManager.beginTransaction()
                .replace(R.id.house_fragment_container, fragment)
                .commit()
        }
        // A tab opens its page; the page left hears where the user went (the lock page's metrics).
        tabs.setOnItemSelectedListener { item ->
            val id = intent.getStringExtra(HOUSE_EXTRA) ?: return@setOnItemSelectedListener false
            val fragment = pageOf(item.itemId, id)
            LunaBus.getInstance().post(HouseTabExitEvent(fragment.javaClass.simpleName))
            supportFragmentManager.beginTransaction()
                .replace(R.id.house_fragment_container, fragment)
                .commit()
            true
        }
    }

    /** The page of the tab [tabId] for the house [houseId]. */
    private fun pageOf(tabId: Int, houseId: String): Fragment = when (tabId) {
        R.id.house_tab_activity_feed -> ActivityFeedFragment.newInstance(houseId)
        R.id.house_tab_guest_list -> GuestListFragment.newInstance(houseId)
        R.id.house_tab_settings -> SettingsTabFragment.newInstance(houseId)
        else -> DeviceManagerFragment.newInstance(houseId, null, null)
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
