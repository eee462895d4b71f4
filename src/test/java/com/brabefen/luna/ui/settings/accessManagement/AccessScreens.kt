package com.brabefen.luna.ui.settings.accessManagement

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.main.keychain.launchFromTheLauncher
import com.brabefen.luna.ui.settings.accessManagement.guestlist.view.GuestListFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due work until [value] gives something; the loading spinner forbids idling for longer. */
internal fun <T> waitFor(value: () -> T?): T {
    for (i in 0 until 300) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("nothing came")
}

/** Shows [fragment] over the house screen of [houseId], signed in with [token] as [ownerId], as the access pages show. */
internal fun <F : Fragment> showOverHouse(token: String, ownerId: String, houseId: String, fragment: F): F {
    LunaConfig.getConfig().accessToken = token
    Luna.getApp().initToLevel(1)
    User.setCurrentUser(User(ownerId))
    val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), houseId)
    val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

/** Lays [list] out at a phone's size, so that its rows exist to be tapped. */
internal fun layOut(list: RecyclerView) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
}

/** From the launcher (whose first sync fetches the signed-in account from the cloud stand-in), the house list's [houseName] opened. */
internal fun houseFromTheLauncher(houseName: String): HouseActivity {
    val keychain = launchFromTheLauncher(KeychainActivity::class.java)
    val houses = keychain.findViewById<RecyclerView>(R.id.keychain_recycleview)
    val row = { (0 until houses.childCount).map { houses.getChildAt(it) }.firstOrNull { houseName in AppStart.visibleText(it) } }
    waitFor(row).performClick()
    return Robolectric.buildActivity(HouseActivity::class.java, shadowOf(keychain).nextStartedActivity).setup().get()
}

/** The house's guest list tab, and the access page of the person named [name] tapped there. */
internal fun openGuest(house: HouseActivity, name: String): Pair<AccessManagementActivity, AccessControlFragmentV2> {
    house.findViewById<View>(R.id.house_tab_guest_list).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val guests = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as GuestListFragment
    val list = guests.requireView().findViewById<RecyclerView>(R.id.guest_list)
    val rows = waitFor { guests.viewModel.coreDataObservable.value?.list?.takeIf { it.isNotEmpty() } }
    waitFor { list.adapter?.itemCount?.takeIf { it == rows.size } }
    layOut(list)
    rows.indices.map { list.findViewHolderForAdapterPosition(it)!!.itemView }.first { v -> AppStart.visibleText(v).any { name in it } }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val activity = Robolectric.buildActivity(AccessManagementActivity::class.java, shadowOf(house).nextStartedActivity).setup().get()
    return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as AccessControlFragmentV2
}
