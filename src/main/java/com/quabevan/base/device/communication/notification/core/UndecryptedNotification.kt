package com.quabevan.base.device.communication.notification.core

/**
 * A notification whose payload was not decrypted.
 *
 * The raw payload is exposed via [data].
 */
class UndecryptedNotification(val data: ByteArray) : AbstractDeviceNotification() {

    /**
     * Assigned so that reading the lateinit sourceJson never throws for this type.
     */
    init {
        sourceJson = ""
    }

    override fun toString(): String {
        return "UndecryptedNotification(dataSize=${data.size})"
    }

}
