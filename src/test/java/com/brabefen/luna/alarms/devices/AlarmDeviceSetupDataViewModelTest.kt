/*
 * Checks AlarmDeviceSetupDataViewModel with a repository built as a dynamic proxy and a
 * DeviceOnlineHelper factory that throws if used. The proxy records each call's method name and
 * first argument and answers every call with a failure. Setting a serial starts a fresh setup
 * object whose kind follows the serial: a hub for H1ABC123, a keyfob for F1H0001. Dismissing a
 * setup whose alarmId is set must call deleteAlarmHub once with that id. Even though that delete
 * fails, finishActivity must turn true and deletingAlarmDevice must end false.
 */
package com.brabefen.luna.alarms.devices

import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.AuResult
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The alarm device setup's shared data: what a scanned serial number starts, and quitting the setup. */
@RunWith(RobolectricTestRunner::class)
class AlarmDeviceSetupDataViewModelTest {

    /** The cloud calls made; each answers a failure (the setup quits all the same). */
    private val calls = mutableListOf<String>()

    /**
     * Every AlarmRepository method lands in this one handler; args.first() reads the call's first
     * argument, which for deleteAlarmHub is the alarm id.
     */
    private val repository = Proxy.newProxyInstance(
        AlarmRepository::class.java.classLoader, arrayOf(AlarmRepository::class.java)
    ) { _, method, args ->
        calls += "${method.name} ${args.first()}"
        AuResult.Failure(Exception("offline"))
    } as AlarmRepository

    private val viewModel = AlarmDeviceSetupDataViewModel(
        repository,
        object : DeviceOnlineHelper.Factory {
            override fun create(channel: DataStreamChannel?): DeviceOnlineHelper = error("not used here")
        },
        Dispatchers.IO,
    )

    @Test
    fun aSerialNumberStartsAnEmptyDeviceOfItsType() {
        viewModel.setEmptyAlarmDevice("H1ABC123")
        assertTrue(viewModel.alarmSetupData is AlarmHub)
        assertEquals("H1ABC123", viewModel.alarmSetupData.serial)

        // Assigning emptyAlarmDevice also rebuilds alarmSetupData: the hub is replaced by a keyfob
        // that carries the new serial.
        viewModel.emptyAlarmDevice = "F1H0001"
        assertFalse(viewModel.alarmSetupData is AlarmHub)
        assertEquals(AAEDeviceType.KEYFOB, viewModel.alarmSetupData.deviceType)
        assertEquals("F1H0001", viewModel.alarmSetupData.serial)
    }

    @Test
    fun dismissingTheSetupDeletesWhatItRegisteredAndFinishes() = runBlocking {
        viewModel.setEmptyAlarmDevice("H1ABC123")
        viewModel.alarmSetupData.alarmId = "alarm-1"
        viewModel.dismissSetup()
        // first { it } suspends until finishActivity holds true; the 10-second timeout turns a
        // hang into a test failure.
        withTimeout(10_000) { viewModel.finishActivity.first { it } }
        assertEquals(listOf("deleteAlarmHub alarm-1"), calls)
        assertFalse(viewModel.deletingAlarmDevice.value)
    }
}
