package com.brabefen.luna.utils.encrypt.remoteEncrypt

/** A cipher data is encrypted with for a remote device; the key and IV (hex) are set for each use. */
enum class CipherType(val algorithm: String, val cipherString: String) {
    AES_CBC_PKCS7PADDING("AES", "AES/CBC/PKCS7Padding");

    var mKey: String = ""
    var iv: String = ""
}
