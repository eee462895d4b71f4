/*
 * Base for a firmware image: subclasses supply its bytes from openFirmwareImageStream, while the
 * size and a nullable required host version are set at construction.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.FirmwareVersion
import java.io.InputStream

abstract class FirmwareUpdateImage(
    val imageSize: Int,
    val requiredHostVersion: FirmwareVersion?
) {
    override fun toString() = "FirmwareUpdateImage(imageSize=$imageSize, requiredHostVersion=$requiredHostVersion)"

    abstract fun openFirmwareImageStream(): InputStream
}
