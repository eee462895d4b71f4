/*
 * Holds an optional list of per-chip firmware entries, each with chip, git hash and version.
 */
package com.quabevan.ble.connection.synchronizers

import androidx.annotation.Keep

class FirmwareUpdateInfoResponse {

    @Keep
    data class FirmwareUpdateInfo(val chip: String, val githash: String, val version: String)

    var updateInfo: List<FirmwareUpdateInfo>? = null;
}
