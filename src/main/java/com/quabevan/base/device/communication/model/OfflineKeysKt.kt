/*
 * Returns an offline key's handshake bytes, or throws IllegalStateException when they are null.
 */
@file:JvmName("OfflineKeysKt")

package com.quabevan.base.device.communication.model

internal fun OfflineKey.requireHandshakeKey(): ByteArray {
    return handshakeKey ?: error("handshakeKey is null")
}
