package com.brabefen.luna.alarms.devices

import com.brabefen.luna.alarms.data.FakeAlarmRepository
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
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

    private val viewModel = AlarmDeviceSetupDataViewModel(
        FakeAlarmRepository(),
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
        withTimeout(10_000) { viewModel.finishActivity.first { it } }
        assertFalse(viewModel.deletingAlarmDevice.value)
    }
}
