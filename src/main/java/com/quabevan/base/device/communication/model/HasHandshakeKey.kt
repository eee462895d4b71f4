/*
 * Internal contract for types that carry a nullable handshake key as raw bytes.
 */
package com.quabevan.base.device.communication.model

internal interface HasHandshakeKey {
    val handshakeKey: ByteArray?
}
