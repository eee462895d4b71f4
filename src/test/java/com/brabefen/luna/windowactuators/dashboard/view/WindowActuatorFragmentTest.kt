package com.brabefen.luna.windowactuators.dashboard.view

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel.ViewState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The window tab of a house, as the house's device pages open it for a window system, lists the system's actuators. */
@RunWith(RobolectricTestRunner::class)
class WindowActuatorFragmentTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun theTabListsTheSystemsActuators() {
        server.put("wasystems/S1", """{"systemID":"S1","houseID":"house-7","users":{"user-1":{"UserID":"user-1","UserType":"superuser"}}}""")
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","online":true}],"remotes":[],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","online":true},{"actuatorID":"A2","systemID":"S1","name":"Attic","online":true}]}""")
        server.put("wasystems/S1/groups", "[]")
        server.put("wasystems/S1/locks", "[]")
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = WindowActuatorFragment.newInstance("S1", "house-7")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // The tab loads its list as it resumes, on the IO dispatcher; the main looper is not idled
        // here, as the loading page's spinner would keep it drawing frames.
        val viewModel = ViewModelProvider(fragment)[WindowActuatorDashboardViewModel::class.java]
        var state = viewModel.viewState.value
        for (i in 0 until 300) {
            state = viewModel.viewState.value
            if ((state as? ViewModelResult.Success)?.value is ViewState.DashBoardListAndOfflineAndObstructedData) break
            Thread.sleep(20)
        }
        val list = ((state as ViewModelResult.Success).value as ViewState.DashBoardListAndOfflineAndObstructedData).list
        assertEquals(listOf("Kitchen", "Attic"), list.actuatorList.map { it.actuatorName })
    }
}
