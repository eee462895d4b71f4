/*
 * Builds and initialises javax.crypto Cipher objects for the configured CipherType. To encrypt,
 * initCipherForEncryption creates a cipher from the type's cipher string, decodes the type's hex
 * key, takes the IV from getInitVector, and returns a cipher ready for doFinal. To decrypt, the
 * caller supplies a cipher and a raw key, plus an optional IV that replaces the default one. Each
 * call to initCipherForEncryption yields a new Cipher, so callers share no cipher state.
 */
package com.brabefen.luna.utils.encrypt.remoteEncrypt

import com.quabevan.util.Data
import org.slf4j.LoggerFactory
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmOverloads

class CipherWrapManager(
        private var cipherType: CipherType
){
    companion object {
        private val logger = LoggerFactory.getLogger(CipherWrapManager::class.java.simpleName)
    }
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    fun createCipher(): Cipher {
        return Cipher.getInstance(cipherType.cipherString)
    }

    /**
     * Default IV used when no IV is passed in; only AES_CBC_PKCS7PADDING reads it from the type's
     * hex string.
     */
    private fun getInitVector(): ByteArray {
        return when (cipherType) {
            CipherType.AES_CBC_PKCS7PADDING -> Data.hexToBytes(cipherType.iv)
            // Zero-filled IV for any other cipher type
            else -> ByteArray(16)
        }
    }

    @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class
    )
    /**
     * The cipher should be created for the same transformation, for example by createCipher; a
     * non-null inputVectorBuffer lets a per-message IV override the type's default.
     */
    fun initCipherForDecryption(cipher: Cipher, key: ByteArray, inputVectorBuffer: ByteArray? = null) {
        return when(cipherType){
            CipherType.AES_CBC_PKCS7PADDING -> cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, cipherType.algorithm),
                    IvParameterSpec(inputVectorBuffer ?: getInitVector()))
        }
    }

    @Throws(
            NoSuchPaddingException::class,
            NoSuchAlgorithmException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class
    )
    @JvmOverloads
    fun initCipherForEncryption(): Cipher {
        return with(createCipher()) {
            val ivBuffer = getInitVector()
            // For AES the decoded key must be 16, 24 or 32 bytes, otherwise init throws
            // InvalidKeyException.
            val mKeyByteArray: ByteArray = Data.hexToBytes(cipherType.mKey)

            when (cipherType) {
                CipherType.AES_CBC_PKCS7PADDING -> {
                    init(Cipher.ENCRYPT_MODE,
                            SecretKeySpec(mKeyByteArray, cipherType.algorithm),
                            IvParameterSpec(ivBuffer))
                }
            }
            // Makes the initialised cipher the value of the with block, and so the method's
            // result.
            this
        }
    }
}
