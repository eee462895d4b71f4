package com.brabefen.luna.wifi.setup.model.intf

import android.os.Parcelable

/** Encrypts what is sent to a device. */
interface Encrypter : Parcelable {
    fun encrypt(data: ByteArray): ByteArray
}
