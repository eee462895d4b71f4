/*
 * Encrypts a small JSON credentials string through RemoteDataEncrypter, using the AES-CBC cipher
 * type set to a hex key and IV. It then decrypts the output with a plain JCA Cipher built from the
 * same hex strings, so the test passes only if the encrypter used exactly that key, IV and
 * transformation.
 */
package com.brabefen.luna.utils.encrypt.remoteEncrypt

import com.quabevan.util.Data
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The Wi-Fi module setup sends the network's credentials sealed with the cloud's key, the ratchet as IV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteDataEncrypterTest {

    @Test
    fun credentialsAreSealedWithTheKeyAndIvGiven() {
        // 32 hex digits give 16 bytes, an AES-128 key; the IV below is also 16 bytes, one AES
        // block.
        val key = "00112233445566778899aabbccddeeff"
        val ratchet = "0102030405060708090a0b0c0d0e0f10"
        // apply writes mKey and iv onto the shared CipherType.AES_CBC_PKCS7PADDING value itself,
        // so later code in the same process that reads it sees these values.
        val type = CipherType.AES_CBC_PKCS7PADDING.apply { mKey = key; iv = ratchet }
        val credentials = """{"ssid":"Home","pwd":"secret"}"""

        val sealed = RemoteDataEncrypter(type).encrypt(credentials.toByteArray())

        // The decrypting side takes its transformation from the same cipherString the encrypter
        // was given, so both ends agree on mode and padding.
        val cipher = Cipher.getInstance(type.cipherString)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Data.hexToBytes(key), "AES"), IvParameterSpec(Data.hexToBytes(ratchet)))
        assertEquals(credentials, String(cipher.doFinal(sealed)))
    }
}
