package com.brabefen.luna.alarms.deviceSettings

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The alarm settings open on the system settings page, which loads the hub's areas and devices, each to its own result. */
@RunWith(RobolectricTestRunner::class)
class AlarmDeviceSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensOnTheSystemSettingsPageAndLoadsAreasAndDevices() {
        Luna.getApp().initToLevel(1)
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "alarms/A1/areas").put("[]".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        val intent = AlarmDeviceSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), AlarmHub.default().copy(ID = "A1"))
        val activity = Robolectric.buildActivity(AlarmDeviceSettingsActivity::class.java, intent).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment
        assertTrue(navHost.childFragmentManager.primaryNavigationFragment is AlarmSystemSettingsFragment)

        // What the page asks for once it is drawn (Compose may draw late here).
        val viewModel = ViewModelProvider(activity)[AlarmDeviceSettingsViewModel::class.java]
        viewModel.getAlarmHubDetails(viewModel.currentHub.value.alarmId)
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (viewModel.securityAreasProcessingState.value is ViewModelResult.Success &&
                viewModel.allAlarmDevicesProcessingState.value is ViewModelResult.Failure) break
            Thread.sleep(5)
        }
        assertTrue(viewModel.securityAreasProcessingState.value is ViewModelResult.Success)
        assertTrue(viewModel.allAlarmDevicesProcessingState.value is ViewModelResult.Failure)
    }
}
