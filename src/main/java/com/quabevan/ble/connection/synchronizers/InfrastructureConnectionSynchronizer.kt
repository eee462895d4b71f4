/*
 * Sends WiFi credentials to the lock over its connection. A successful reply is turned into its
 * string form, and a failure is passed back unchanged.
 */
package com.quabevan.ble.connection.synchronizers

import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.network.AuResult

class InfrastructureConnectionSynchronizer(private val connection: Connection) {

    /**
     * Sends WiFi ssid / password to a lock
     */
    suspend fun pushWifiCredentials(ssid: String, password: String?): AuResult<String> {
        // A null password is handed to the command as given.
        val wifiCredentialResult = connection.send(Command.SendWifiCredentials(ssid, password))
        return when (wifiCredentialResult) {
            is AuResult.Success -> {
                val response = wifiCredentialResult.value
                AuResult.Success(response.toString())
            }
            is AuResult.Failure -> {
                wifiCredentialResult
            }
        }
    }
}
