package com.brabefen.luna.ui.settings.accessManagement

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.User
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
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
