/*
 * Declares cipher handling: set up from raw key bytes, cleared, checked per data type, then used
 * to encrypt or decrypt byte arrays.
 */
package com.quabevan.base.device.communication

interface CryptoProvider {
    enum class DataType {
        DEFAULT,
        SECURE
    }

    fun initCiphers(key: ByteArray)

    fun clearCiphers()

    fun hasCiphers(dataType: DataType): Boolean

    fun decrypt(data: ByteArray, dataType: DataType): ByteArray

    fun encrypt(data: ByteArray, dataType: DataType): ByteArray
}
