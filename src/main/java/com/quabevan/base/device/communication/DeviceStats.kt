package com.quabevan.base.device.communication

import java.io.DataOutput

/**
 * Counters of one connection's command traffic, printed in the device dump: how long writes
 * took, and the commands that failed to send or got no result in time.
 */
class DeviceStats {

    private var sentCount = 0
    private var totalSendingTimeMillis = 0L
    private var maxSendingTimeMillis = 0
    private var resultTimeouts = 0
    private val sendingErrors = sortedMapOf<Int, Int>()

    @Synchronized
    fun reportCommandSendingTime(millis: Int) {
        sentCount++
        totalSendingTimeMillis += millis
        maxSendingTimeMillis = maxOf(maxSendingTimeMillis, millis)
    }

    @Synchronized
    fun reportCommandResultTimeout() {
        resultTimeouts++
    }

    /** Counts a failed send under its [status]. */
    @Synchronized
    fun reportCommandSendingError(status: Int) {
        sendingErrors[status] = (sendingErrors[status] ?: 0) + 1
    }

    @Synchronized
    fun isEmpty(): Boolean = sentCount == 0 && resultTimeouts == 0 && sendingErrors.isEmpty()

    fun isNotEmpty(): Boolean = !isEmpty()

    /** Writes one line per counter, each starting with [indent]. */
    @Synchronized
    fun printTo(output: DataOutput, indent: String) {
        val average = if (sentCount == 0) 0 else totalSendingTimeMillis / sentCount
        output.writeBytes("${indent}sent: $sentCount, sending time avg ${average}ms, max ${maxSendingTimeMillis}ms\r\n")
        output.writeBytes("${indent}result timeouts: $resultTimeouts\r\n")
        sendingErrors.forEach { (status, count) -> output.writeBytes("${indent}sending error $status: $count\r\n") }
    }
}
