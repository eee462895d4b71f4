/*
 * Compose helpers that keep a PhoneState saved across configuration changes and process
 * recreation, as a small map of the number and the region code.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Restore builds a fresh PhoneState and applies the saved number before the region code, both read
 * back as strings.
 */
val PhoneStateSaver =
    mapSaver(
        save = { mapOf(phoneNumberKey to it.phoneNumber, regionCodeKey to it.regionCode) },
        restore = {
            val savedPhoneState =
                PhoneState(
                    phoneNumberUtil = PhoneNumberUtil.getInstance()
                )
            savedPhoneState.updatePhoneNumber(it[phoneNumberKey] as String)
            savedPhoneState.updateRegionCode(it[regionCodeKey] as String)
            return@mapSaver savedPhoneState
        }
    )

/**
 * A MutableState is returned, so callers swap in a whole new PhoneState, and the saver persists
 * whichever value it currently holds.
 */
@Composable
fun rememberPhoneState(): MutableState<PhoneState> =
    rememberSaveable(stateSaver = PhoneStateSaver) {
        mutableStateOf(PhoneState(phoneNumberUtil = PhoneNumberUtil.getInstance()))
    }

private const val phoneNumberKey = "phoneNumberKey"
private const val regionCodeKey = "regionCodeKey"
