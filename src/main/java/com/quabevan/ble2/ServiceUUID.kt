package com.quabevan.ble2

import java.util.UUID

/**
 * Parameters describing the comms services available in the target lock
 */
@Deprecated("Use Ble-3")
data class ServiceUUID(
        val servicePairs: Array<ServicePair>
) {
        /**
         * @param service The GATT service to use.
         * @param characteristic The characteristic of the [service] to use.
         * @param serviceType The type of service represented by the [service]/[characteristic]
         */
        data class ServicePair(
                val service: UUID,
                val characteristic: UUID,
                val serviceType: ServiceType
        )

        enum class ServiceType {
                WRITE,                     // Insecure write
                READ,                      // Insecure read/notify
                SECURE_WRITE,              // Secure write
                SECURE_READ,               // Secure read/notify
                OTA_COMM,                  // OTA communications characteristic
                OTA_DATA                   // OTA data transfer characteristic
        }

        /**
         * @param serviceType The type of service we want
         * @return The service/characteristic pair designated by the [ServiceType]
         */
        fun getService(serviceType: ServiceType) : ServicePair? {
                // The first pair in array order that has the requested type wins, so any later
                // pair with the same type is never returned.
                servicePairs.forEach {
                        if (it.serviceType == serviceType) {
                                return it
                        }
                }
                // Returns null when no pair has the requested type, so callers must cope with a
                // lock that lacks that channel.
                return null
        }
}
