/*
 * Serves a firmware image held in memory as a byte array, passing the size and version to the base
 * class.
 */
package com.quabevan.base.device.communication.impl

import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.model.FirmwareVersion

import java.io.ByteArrayInputStream
import java.io.InputStream

internal class FirmwareUpdateImageFromBytes(
        version: FirmwareVersion,
        private val bytes : ByteArray,
        imageSize : Int
) : FirmwareUpdateImage(imageSize, version) {

    /**
     * Each call returns a new stream that starts at the first byte.
     */
    override fun openFirmwareImageStream(): InputStream {
        return ByteArrayInputStream(bytes)
    }
}
