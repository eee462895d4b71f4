/*
 * Turns Nordic BLE library requests into suspending calls and adds small GATT lookup and priority
 * helpers. awaitCompletion suspends until the request's done, fail or invalid callback fires and
 * returns the outcome as a Result. awaitCompletionOrThrow takes the same path but resumes with
 * Unit or throws. The remaining helpers map ConnectionPriority to BluetoothGatt constants and turn
 * missing services or characteristics into IllegalStateException.
 */
package com.quabevan.base.device.communication.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.exception.DeviceOperationException
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.Request

/**
 * The coroutine resumes only from these callbacks, so with enqueue set to false the caller must
 * enqueue the request elsewhere or it stays suspended.
 */
suspend inline fun Request.awaitCompletion(
    enqueue: Boolean = true
): Result<Unit, DeviceOperationException> = suspendCancellableCoroutine { continuation ->
    val request = done {
        continuation.resume(Ok(Unit))
    }.fail { _, status ->
        continuation.resume(Err(DeviceOperationException("Failed to send request. Error=$status")))
    }.invalid {
        // An invalid request gets the same message prefix as a failure, with "invalid" in place of
        // the status code.
        continuation.resume(Err(DeviceOperationException("Failed to send request. Error=invalid")))
    }

    if (enqueue) {
        request.enqueue()
    }
}

/**
 * Same flow as awaitCompletion, but failures are thrown, and exceptionFactory builds the exception
 * from the failure status.
 */
suspend inline fun Request.awaitCompletionOrThrow(enqueue: Boolean = true, crossinline exceptionFactory: (Int) -> Exception) = suspendCancellableCoroutine<Unit> { continuation ->
    val request = done {
        continuation.resume(Unit)
    }.fail { _, status ->
        val exception = try {
            exceptionFactory(status)
        } catch (e: Exception) {
            e
        }

        continuation.resumeWithException(exception)
    }.invalid {
        continuation.resumeWithException(DeviceOperationException("Failed to send request. Error=invalid"))
    }

    if (enqueue) {
        request.enqueue()
    }
}

/**
 * Exhaustive when over the enum, so a new ConnectionPriority value will not compile until it is
 * mapped here.
 */
internal val ConnectionPriority.requestValue: Int
    @SuppressLint("InlinedApi")
    get() {
        return when (this) {
            ConnectionPriority.BALANCED -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED
            ConnectionPriority.HIGH -> BluetoothGatt.CONNECTION_PRIORITY_HIGH
            ConnectionPriority.LOW_POWER -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
        }
    }

/**
 * Turns the nullable lookup into an IllegalStateException that names the missing UUID.
 */
internal fun BluetoothGattService.requireCharacteristic(uuid: UUID): BluetoothGattCharacteristic {
    return getCharacteristic(uuid) ?: throw IllegalStateException("Characteristic $uuid is not available")
}

internal fun BluetoothGatt.requireService(uuid: UUID): BluetoothGattService {
    return getService(uuid) ?: throw IllegalStateException("Service $uuid is not available")
}
