/*
 * Runs a keypad firmware update through the native KeypadOTA state machine and turns its states
 * into a flow of FirmwareUpdateState. transferFirmwareImage reads the image, builds and
 * initializes the machine, and steps a connection event. The BLE layer then calls
 * onOtaNotificationDataReceived for each indication and onOtaPacketWritten after each write. Both
 * callbacks push the native state into the shared state flow, and DATA writes also raise progress,
 * which the collecting flow relays. transferFirmwareImage must be collected first, since it
 * creates the machine buffer and sets totalBytes for the callbacks.
 */
package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

import com.quabevan.base.device.communication.connection.ble.BleOtaChannel
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import com.quabevan.base.exception.DeviceOperationException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.util.toByteBuffer
import com.august.ble2.proto.keypad.KeypadConstants
import com.august.ble2.proto.keypad.KeypadOTA
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.io.readBytes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class MercuryFirmwareUpdateTask(
    private val stateMachineDispatcher: CoroutineDispatcher,
) : BleFirmwareUpdateTask {

    /**
     * Holds the native machine buffer and the image buffer; each transferFirmwareImage call
     * replaces both, and both callbacks read them.
     */
    private val stateMachineHolder = KeypadOTA.StateMachineHolder()
    /**
     * Starts null; if syncState fails before collection begins, the transfer flow receives null
     * and logs it as unhandled.
     */
    private val state = MutableStateFlow<KeypadConstants.AkOtaState?>(null)
    /**
     * Integer percent of totalBytes sent on the DATA channel; as a StateFlow it does not re-emit a
     * value equal to the current one.
     */
    private val progress = MutableStateFlow(0)
    /**
     * Summed from DATA-channel packet sizes in onOtaPacketWritten.
     */
    var bytesSent = 0
    /**
     * Set from the imageSize argument, not from the bytes read, and used as the progress divisor.
     */
    var totalBytes = 0

    /**
     * Errors are logged and swallowed, so the callbacks never throw from here and the last
     * published state stays.
     */
    private fun syncState() {
        try {
            val newState = KeypadOTA.getAkOtaState(stateMachineHolder.ak_ota_state_machine)
            updateState(newState)
        } catch (exception: Exception) {
            logger.e(exception, "Failed to update state machine states")
        }
    }

    private fun getState(): KeypadConstants.AkOtaState? {
        return state.value
    }

    /**
     * The compare, the set and the log run under one lock, so two callers reporting the same
     * change log it once; repeated states are ignored.
     */
    @Synchronized
    private fun updateState(state: KeypadConstants.AkOtaState) {
        if (getState() != state) {
            this.state.value = state
            // log priority: higher for an aborted update
            val severity = when (state) {
                KeypadConstants.AkOtaState.AK_OTA_STATE_ABORT -> 5
                else -> 2
            }
            logger.log(severity, "Keypad state machine state changed: $state")
        }
    }

    override suspend fun onOtaNotificationDataReceived(bytes: ByteArray, channel: BleOtaChannel) {
        withContext(stateMachineDispatcher) {
            val result = KeypadOTA.ak_ota_step(stateMachineHolder.ak_ota_state_machine, KeypadConstants.AslEvent.ASL_EVENT_INDICATE_SEC, bytes.toByteBuffer())
            // A failed step forces ABORT; only a successful one reads the native state again.
            if (result != KeypadConstants.AslError.ASL_SUCCESS) updateState(KeypadConstants.AkOtaState.AK_OTA_STATE_ABORT)
            else syncState()
        }
    }

    /**
     * State is synced for every channel, but bytes are counted only for DATA; with totalBytes
     * 1000, a 20-byte packet after 480 gives 500*100/1000 = 50, and 333 bytes gives 33 because
     * integer division truncates.
     */
    override fun onOtaPacketWritten(packetSize: Int, channel: BleOtaChannel) {
        syncState()
        if (channel == BleOtaChannel.DATA) {
            bytesSent += packetSize
            progress.value = bytesSent * 100 / totalBytes
        }
    }

    override fun transferFirmwareImage(firmwareImage: InputStream, imageSize: Int): Flow<FirmwareUpdateState> {
        return channelFlow {
            // The whole stream is read into memory, and the asset buffer wraps these bytes.
            val imageBytes = firmwareImage.readBytes()

            // Sized by the native struct, because the native calls work on this buffer.
            stateMachineHolder.ak_ota_state_machine = ByteBuffer.allocateDirect(KeypadConstants.sizeof_ak_ota_state_machine())
            stateMachineHolder.asset = imageBytes.toByteBuffer()
            totalBytes = imageSize

            // Both init and the CONNECTION step must succeed; either failure throws and ends the
            // flow with that exception before any state is sent.
            var result = KeypadOTA.ak_ota_init(stateMachineHolder.ak_ota_state_machine, stateMachineHolder.asset)
            if (result != KeypadConstants.AslError.ASL_SUCCESS) throw DeviceOperationException("ak_ota_init failed with error $result")

            result = KeypadOTA.ak_ota_step(stateMachineHolder.ak_ota_state_machine, KeypadConstants.AslEvent.ASL_EVENT_CONNECTION, null)
            if (result != KeypadConstants.AslError.ASL_SUCCESS) throw DeviceOperationException("ak_ota_step failed with error $result")

            // Publishes the state the connection step left, before collection starts.
            syncState()
            // collectLatest cancels the endless progress.collect when the state leaves
            // DATA_TRANSFER; a plain collect would stay in that branch forever. The state flow never
            // ends, so transformWhile ends it after COMPLETED or ABORT and the returned flow completes.
            state.transformWhile { emit(it); it != KeypadConstants.AkOtaState.AK_OTA_STATE_COMPLETED && it != KeypadConstants.AkOtaState.AK_OTA_STATE_ABORT }.collectLatest {
                when (it) {
                    KeypadConstants.AkOtaState.AK_OTA_STATE_DATA_TRANSFER -> progress.collect { send(FirmwareUpdateState.Transferring(percentageComplete = it, imageSize)) }
                    // Reports 100 on VERIFY, whatever the last counted progress was.
                    KeypadConstants.AkOtaState.AK_OTA_STATE_VERIFY -> send(FirmwareUpdateState.Transferring(percentageComplete = 100, imageSize))
                    KeypadConstants.AkOtaState.AK_OTA_STATE_PROGRAM -> send(FirmwareUpdateState.Installing)
                    KeypadConstants.AkOtaState.AK_OTA_STATE_COMPLETED -> send(FirmwareUpdateState.UpdateSuccess)
                    KeypadConstants.AkOtaState.AK_OTA_STATE_ABORT -> send(FirmwareUpdateState.UpdateFailed(DeviceOperationException("OTA Aborted")))
                    else -> logger.w("Mercury Ota State $it received but not handled")
                }
            }
        }.flowOn(stateMachineDispatcher)
    }

    companion object {
        private val logger = BrabeFenLogging.getLogger("MercuryFirmwareUpdateTask")
    }
}
