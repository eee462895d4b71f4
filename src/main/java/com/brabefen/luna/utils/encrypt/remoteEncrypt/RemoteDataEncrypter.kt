/*
 * Parcelable Encrypter that encrypts a whole byte array in one doFinal call, using a
 * CipherWrapManager built from its stored CipherType.
 */
package com.brabefen.luna.utils.encrypt.remoteEncrypt

import com.brabefen.luna.wifi.setup.model.intf.Encrypter
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RemoteDataEncrypter(
        private val cipherType: CipherType
) : Encrypter {

    override fun encrypt(data: ByteArray): ByteArray {
        val cipherWrapManager = CipherWrapManager(
                cipherType
        )

        // A new cipher is built on every call, so a failed call leaves nothing behind for the next
        // one.
        val cipherEncode = cipherWrapManager.initCipherForEncryption()
        return cipherEncode.doFinal(data)
    }

}
