package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.exception.DeviceConnectionAttemptException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * Waits for a [ConnectionState.Ready] state to be emitted.
 *
 * @param timeoutMillis How long to wait. [DeviceConnectionAttemptException] is thrown if exceeded; negative value will wait forever.
 */
public suspend fun Flow<ConnectionState>.awaitConnectionReady(timeoutMillis: Long): ConnectionState.Ready {
    // Negative means no limit. Zero fails at once, because withTimeoutOrNull returns null
    // immediately for non-positive times.
    return if (timeoutMillis < 0L) {
        filterIsInstance<ConnectionState.Ready>().first()
    } else {
        // A null here can only come from the timeout, since first() returns a non-null Ready, so
        // null maps to the exception.
        withTimeoutOrNull(timeoutMillis) { filterIsInstance<ConnectionState.Ready>().first() }
            ?: throw DeviceConnectionAttemptException("Connection attempt timed out")
    }
}

/**
 * The access level granted to the currently authenticated credential.
 * Returns `null` if the specified state is not [ConnectionState.Ready].
 */
public val ConnectionState.accessLevel: AccessLevel?
    get() = (this as? ConnectionState.Ready)?.accessLevel

/** The disconnection reason as a status string. */
public val DisconnectionReason.status: String
    get() = when (this) {
        // Only FAILED_TO_CONNECT keeps its own status; every other reason reports CONNECTION_LOST.
        DisconnectionReason.FAILED_TO_CONNECT -> "FAILED_TO_CONNECT"
        else -> "CONNECTION_LOST"
    }

/** Indicates if the state is any connected state. If [authenticatedOnly], only returns true if *Ready*. */
public fun ConnectionState.isConnected(authenticatedOnly: Boolean = true): Boolean {
    // Initializing counts only when authentication isn't required; every state besides
    // Initializing and Ready is never connected.
    return when (this) {
        is ConnectionState.Initializing -> !authenticatedOnly
        is ConnectionState.Ready -> true
        else -> false
    }
}

public fun ConnectionState.isNotConnected(authenticatedOnly: Boolean = true): Boolean = !isConnected(authenticatedOnly)

/**
 * The most recent state emitted so far.
 *
 * If the replay cache of this SharedFlow is empty, [ConnectionState.NONE] is returned.
 */
public val SharedFlow<ConnectionState>.current: ConnectionState
    get() = replayCache.lastOrNull() ?: ConnectionState.NONE
