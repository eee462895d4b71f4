/*
 * Checks that AlarmDashboardViewModel turns a refused arming into the failed-to-arm snack state,
 * whether or not an alarm hub is loaded. A java.lang.reflect.Proxy implements AlarmRepository with
 * one handler that ignores which method was called, so every call returns the same
 * AuResult.Failure. armRefused builds the view model on that repository and blocks until the view
 * state shows the snack.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.HttpExceptionWrapper
import dagger.hilt.android.EntryPointAccessors
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The dashboard's arming: a refusal by the cloud shows the failed-to-arm snack. */
@RunWith(RobolectricTestRunner::class)
class AlarmDashboardViewModelTest {

    /** The cloud refuses every arming with a 409. */
    private val repository = Proxy.newProxyInstance(
        AlarmRepository::class.java.classLoader, arrayOf(AlarmRepository::class.java)
    ) { _, _, _ ->
        AuResult.Failure(HttpExceptionWrapper(Response.error<Any>(409, "".toResponseBody())))
    } as AlarmRepository

    /**
     * The device-online helpers come from the app's Hilt entry point; only the repository is the
     * proxy above.
     */
    private fun armRefused(alarm: AlarmHub?) = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        val helpers = EntryPointAccessors.fromApplication(app, Injector.AppEntryPoint::class.java).deviceOnlineHelperFactory()
        val model = AlarmDashboardViewModel(repository, Dispatchers.IO, helpers, "A1", 1)
        // alarm is set before armAlarm, so the arm call sees either null or a loaded hub.
        model.alarm = alarm
        model.armAlarm("A1", ALL_AREAS, ArmState.ARM_STATE_ARMED)
        // first suspends until a state with the snack arrives, and withTimeout fails the test
        // after 10 s; neither test asserts anything else, so returning is the pass.
        withTimeout(10_000) { model.viewState.first { it.dialogState == AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK } }
    }

    @Test
    fun aRefusalWithNoAlarmLoadedShowsTheFailedToArmSnack() {
        armRefused(null)
    }

    @Test
    fun aRefusalWithTheAlarmLoadedShowsTheFailedToArmSnack() {
        armRefused(MockAlarmDevices.alarmHubDto.toAlarmHub())
    }
}
