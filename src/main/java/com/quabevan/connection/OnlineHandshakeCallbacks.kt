package com.quabevan.connection

import com.quabevan.BrabeFen
import com.quabevan.ble2.BrabeFenEncryption

/**
 * Every lock is given an online-only handshake, and the server steps of that handshake are passed
 * on to BrabeFen.remoteRepo.
 */
class OnlineHandshakeCallbacks: BrabeFenEncryption.HttpInterface, BrabeFenEncryption.HandshakeSelector {

    /**** Static methods ****/

    companion object {
        /**
         * Java sees this as a public static field, so it stays null until getInstance() first
         * runs.
         */
        @JvmField
        var instance: OnlineHandshakeCallbacks? = null

        // Lazily creates the shared instance, guarded by the class lock.
        fun getInstance() : OnlineHandshakeCallbacks? {
            // The check and the creation happen under one lock, so two threads cannot each create
            // an instance.
            synchronized(OnlineHandshakeCallbacks::class.java) {
                if (instance == null) {
                    instance = OnlineHandshakeCallbacks()
                }
            }
            return instance
        }
    }

    /**** HandshakeSelector ****/

    override fun getHandshakeStrategy(lockId:String) : BrabeFenEncryption.HandshakeType {
        // lockId is ignored, so no lock is ever offered a different handshake type.
        return BrabeFenEncryption.HandshakeType.OnlineOnly
    }

    /**** HttpInterface ****/

    @Throws(InterruptedException::class)
    override fun beginSecureConnection(
        lockId: String,
        mRand1: Int,
        mRand2: Int,
        intent: String?,
    ): ByteArray {
        return BrabeFen.remoteRepo.beginSecureConnection(lockId, mRand1, mRand2, intent)
    }

    @Throws(InterruptedException::class)
    override fun finalizeSecureConnection(lockId: String, responseBytes: ByteArray): IntArray {
        return BrabeFen.remoteRepo.finalizeSecureConnectionAndWait(lockId, responseBytes)
    }

}
