package com.brabefen.luna.utils

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.SupportedHostLockProtocol
import com.brabefen.luna.utils.LockFactoryResetUtil.LockResetStep.*
import io.reactivex.Single

/**
 * Helper API for resetting a specified lock.
 */
class LockFactoryResetUtil {
    /**
     * Each step maps an error to false, so a chain never fails and later steps still run.
     */
    enum class LockResetStep {
        UNITY_HOST_FACTORY_RESET {
            override fun step(lock: Lock): Single<Boolean> {
                return lock.sendUnityHostFactoryReset().onErrorReturnItem(false)
            }
        },
        FACTORY_RESET_UNITY_STORAGE {
            override fun step(lock: Lock): Single<Boolean> {
                return lock.factoryReset(0x08).onErrorReturnItem(false)
            }
        },
        FACTORY_RESET_DEFAULT {
            override fun step(lock: Lock): Single<Boolean> {
                return lock.factoryReset(0).onErrorReturnItem(false)
            }
        },
        FACTORY_RESET_DEVICE_SETUP {
            override fun step(lock: Lock): Single<Boolean> {
                return lock.factoryReset(0x37).onErrorReturnItem(false)
            }
        };

        abstract fun step(lock: Lock): Single<Boolean>
    }

    companion object {

        /**
         * Choose what type of factory reset to perform on the specified lock. Soft reset attempts to clear
         * Unity configuration and restore factory defaults without losing data. Hard reset attempts to
         * restore several lock configurations as well as clearing data from the lock that can be provided by Unity.
         *
         * @param lock the lock being reset.
         */
        fun factoryReset(lock: Lock, activeBleConnection: Boolean, lockResetType: LockResetType): Single<Boolean> {
            // Soft reset ends with FACTORY_RESET_DEVICE_SETUP and hard reset with
            // FACTORY_RESET_DEFAULT. The Boolean is that final step's result, or false when the
            // lock offers no usable path.
            return when (lockResetType) {
                LockResetType.SOFT_RESET -> softReset(lock, activeBleConnection)
                LockResetType.HARD_RESET -> hardReset(lock, activeBleConnection)
            }
        }

        /**
         * Attempts to clear Unity configuration and restore factory
         * defaults without losing data.
         * @param lock the lock being reset
         * @param activeBleConnection If current BLE connection exists
         */
        private fun softReset(lock: Lock, activeBleConnection: Boolean): Single<Boolean> {
            // Without capabilities no command is sent and the result is false.
            val capabilities = lock.capabilities ?: return Single.just(false)
            return when (capabilities.standalone) {
                true ->
                    if (capabilities.supportedProtocols.contains(SupportedHostLockProtocol.GNP)) {
                        // flatMap ignores the emitted value. The second step runs even if the
                        // first returned false, and only its result is returned.
                        UNITY_HOST_FACTORY_RESET.step(lock)
                            .flatMap { FACTORY_RESET_DEVICE_SETUP.step(lock) }
                    } else if (activeBleConnection) {
                        // A standalone lock without GNP is reset only over an existing BLE
                        // connection. Otherwise false is returned without contacting the lock.
                        FACTORY_RESET_DEVICE_SETUP.step(lock)
                    } else {
                        Single.just(false)
                    }
                false ->
                    if (capabilities.hostLockRequiresAuthorization) {
                        // A host lock that requires authorization skips the host reset and gets
                        // only device setup.
                        FACTORY_RESET_DEVICE_SETUP.step(lock)
                    } else {
                        UNITY_HOST_FACTORY_RESET.step(lock)
                            .flatMap {
                                FACTORY_RESET_DEVICE_SETUP.step(lock)
                            }
                    }
            }
        }

        /**
         * Attempts to restore several lock configurations as well as clearing data from the lock that can be provided
         * by Unity.
         *
         * @param lock the lock being reset.
         */
        private fun hardReset(lock: Lock, activeBleConnection: Boolean): Single<Boolean> {
            val capabilities = lock.capabilities ?: return Single.just(false)
            return when (capabilities.standalone) {
                true ->
                    if (capabilities.supportedProtocols.contains(SupportedHostLockProtocol.GNP)) {
                        UNITY_HOST_FACTORY_RESET.step(lock)
                            .flatMap { FACTORY_RESET_DEFAULT.step(lock) }
                    } else if (activeBleConnection) {
                        FACTORY_RESET_DEFAULT.step(lock)
                    } else {
                        Single.just(false)
                    }
                // A non-standalone hard reset ignores activeBleConnection and
                // hostLockRequiresAuthorization. All three steps run in order, each after the
                // previous one emits, and the result is that of FACTORY_RESET_DEFAULT.
                false ->
                    UNITY_HOST_FACTORY_RESET.step(lock)
                        .flatMap { FACTORY_RESET_UNITY_STORAGE.step(lock) }
                        .flatMap { FACTORY_RESET_DEFAULT.step(lock) }
            }
        }
    }

    /**
     * LockResetType
     *
     * This enum type represents the different approaches that can be used when resetting a lock. Which one of these
     * should be used depends on both the lock and the situation in which this is being used.
     */
    enum class LockResetType {
        /**
         * Resets the lock without losing its data.
         */
        SOFT_RESET,
        /**
         * Resets the lock by wiping various stored data, and then returns it back to factory defaults.
         */
        HARD_RESET
    }
}
