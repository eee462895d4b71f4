/*
 * Tests commands that wait for one notification in reply, using a fake lock that is both the BLE
 * command context and its host. When a command executes, the fake encodes it into a buffer, counts
 * the post and emits its canned notifications on a shared flow. awaitResult then yields the
 * notification of the expected type, an error after the response timeout, or Ok(Unit) when the
 * response is ignored. A scope on Dispatchers.Default lives for each test and is cancelled
 * afterwards.
 */
package com.quabevan.base.device.communication.command.core

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.quabevan.base.device.communication.command.SetKeycodeScheduleCommand
import com.quabevan.base.device.communication.command.SetLockParameterCommand
import com.quabevan.base.device.communication.command.SetTimeZoneOffsetCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.connection.ble.BleCommandHost
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialAccessSchedule
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.model.lock.CredentialScheduleNotification
import com.quabevan.base.device.communication.notification.model.lock.ErrorNotification
import com.quabevan.base.device.communication.notification.model.lock.TimeZoneNotification
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.model.data.capabilities.Capabilities
import java.nio.ByteBuffer
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test

/** Commands answered by one notification: which notification answers, and what happens when none does. */
class SingleResponseCommandTest {

    /** A lock connection that answers each posted command with [answers]. */
    private class FakeLock(
        override val coroutineScope: CoroutineScope,
        private val answers: List<DeviceNotification>,
    ) : BleCommandContext, BleCommandHost {
        /**
         * With no replay, a tryEmit reaches only collectors already subscribed when postCommand
         * runs; the extra buffer of 8 keeps slow collectors from dropping answers.
         */
        val notifications = MutableSharedFlow<DeviceNotification>(extraBufferCapacity = 8)
        /**
         * Counts postCommand calls, so a test can tell whether a command reached the lock at all.
         */
        var posted = 0
        override val host: BleCommandHost get() = this
        override val commandName = "test"
        override val commandProtocol = CommandProtocol.BRABEFEN_LOCK
        override val firmwareVersion: FirmwareVersion? = null
        override val serialNumber: String? = null
        override suspend fun getDeviceCapabilities(): Capabilities? = null
        /**
         * sinceTimestamp is ignored, and every observer gets the same flow.
         */
        override fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification> = notifications

        /**
         * Each command is encoded into a fresh 64-byte buffer; a command that wrote more would
         * throw a BufferOverflowException here.
         */
        override suspend fun postCommand(channel: BleCommandContext.CommandChannel, encodeCommand: (ByteBuffer) -> Any?) {
            encodeCommand(ByteBuffer.allocate(64))
            posted++
            answers.forEach { notifications.tryEmit(it) }
        }
    }

    /**
     * Its 50 ms timeout keeps the no-answer case short, and it posts an empty encoding.
     */
    private class SilentCommand : SingleResponseCommand<TimeZoneNotification>() {
        override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> = DeviceCommand.Protocols.BrabeFenLock.BLE
        override val responseTimeoutMillis = 50L
        override suspend fun BleCommandContext.executeBleCommand() = postCommand { }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope until
     * stopListening cancels it all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stopListening() = scope.cancel()

    @Test
    fun theFirstNotificationOfTheResponseTypeAnswersTheCommand() = runBlocking {
        val answer = TimeZoneNotification(1, 60, 0, 0, 0, 0)
        // The ErrorNotification arrives first and must be skipped, because it is not the command's
        // response type.
        val lock = FakeLock(scope, listOf(ErrorNotification(null, "other", 0), answer))
        val command = SetTimeZoneOffsetCommand(60, 0, 0, 0, 0)

        with(command) { lock.internalExecuteBleCommand() }

        assertEquals(Ok(answer), command.awaitResult())
        // Reading the answer must not send the command a second time.
        assertEquals(1, lock.posted)
    }

    @Test
    fun aKeycodeScheduleIsAnsweredByTheLocksEchoOfThatSchedule() = runBlocking {
        // The two instants are 86,400 seconds apart, one day.
        val schedule = CredentialAccessSchedule.Temporary(Instant.ofEpochSecond(1_700_000_000), Instant.ofEpochSecond(1_700_086_400))
        // The echo repeats the schedule's start and end seconds.
        val answer = CredentialScheduleNotification(1, 0, 129, 1_700_000_000, 1_700_086_400)
        val lock = FakeLock(scope, listOf(answer))
        val command = SetKeycodeScheduleCommand(schedule, CredentialType.Pin)

        with(command) { lock.internalExecuteBleCommand() }

        assertEquals(Ok(answer), command.awaitResult())
    }

    @Test
    fun aLockParameterChangeIsSentOnALocksConnection() {
        val command = SetLockParameterCommand(LockParameter.LockedAngle(90))
        // supports is checked for the lock protocol over BLE only.
        assertTrue(command.supports(CommandProtocol.BRABEFEN_LOCK, ConnectionType.BLE))
    }

    @Test
    fun noAnswerInTimeFailsAndIgnoringTheResponseDoesNotWait() = runBlocking {
        val lock = FakeLock(scope, emptyList())
        val command = SilentCommand()
        with(command) { lock.internalExecuteBleCommand() }
        // No notification arrives, so the 50 ms timeout ends the wait with Err.
        assertTrue(command.awaitResult() is Err)

        val ignoring = SilentCommand().ignoreResponse()
        with(ignoring) { lock.internalExecuteBleCommand() }
        // With ignoreResponse the result is Ok(Unit) at once, although the fake still emits
        // nothing.
        assertEquals(Ok(Unit), ignoring.awaitResult())
        // Both commands were posted, the failed one and the ignoring one.
        assertEquals(2, lock.posted)
    }
}
