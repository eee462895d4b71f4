package com.brabefen.luna.repository

import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.KeypadOTACheckType
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.quabevan.network.AuResult
import com.quabevan.network.BrabeFenRESTClient
import io.reactivex.Single
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.rxSingle

/** Asks the cloud whether newer firmware is offered for a keypad. */
class KeypadOTACheckRepository @Inject constructor(private val client: BrabeFenRESTClient) {

    /**
     * Checks from the version [type] names; keeps the offered version in the keypad as its pending
     * firmware (null when it is up to date) and answers whether one is offered.
     */
    fun checkUpdateRx(type: KeypadOTACheckType): Single<Boolean> {
        val keypad = type.keypad
        val version: Single<String> = when (type) {
            is KeypadOTACheckType.OnlyServer -> BrabeFenAPIClient.getKeypadInfo(keypad).map { versionOf(it) }
            is KeypadOTACheckType.OnlyBle -> Single.fromCallable { versionOf(keypad) }
        }
        return version.flatMap { current ->
            rxSingle(Dispatchers.IO) {
                when (val result = client.getKeypadFirmwareUpdateInfo(keypad.id, current)) {
                    is AuResult.Failure -> throw result.error
                    is AuResult.Success -> {
                        keypad.pendingFirmwareVersion = result.value.updateInfo?.version
                        keypad.pendingFirmwareVersion != null
                    }
                }
            }
        }
    }

    private fun versionOf(keypad: Keypad): String =
        keypad.firmwareVersion ?: throw IllegalStateException("No firmware version known for the keypad")
}
