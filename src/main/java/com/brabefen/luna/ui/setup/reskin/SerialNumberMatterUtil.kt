/*
 * Recognizes Matter onboarding barcodes by their MT: prefix and pulls a serial number out of the
 * base-38 decoded payload. It returns an empty string when the payload is too short or fails to
 * decode.
 */
package com.brabefen.luna.ui.setup.reskin

import chip.onboardingpayload.OnboardingPayloadException
import chip.onboardingpayload.base38Decode
import org.slf4j.LoggerFactory

object SerialNumberMatterUtil {
    private val logger = LoggerFactory.getLogger(this.javaClass.simpleName)

    fun isMatterBarcode(codeValue: String): Boolean {
        return codeValue.startsWith("MT:")
    }

    fun decodeMatterBarcode(codeValue: String): String {
        val tempCode = codeValue.substring(3)
        try {
            val unpackedBits = base38Decode(tempCode)
            if (unpackedBits.size <= 11) return ""

            // Byte 14 holds the serial number length, the serial number bytes follow it
            val serialNumberSize = unpackedBits[14]
            // For example, a length value of 8 takes elements 15 through 22.
            val serialBitsRaw = unpackedBits.subList(15, serialNumberSize + 15)
            return String(serialBitsRaw.toByteArray())
        } catch (e: OnboardingPayloadException) {
            logger.error("Error decoding Matter barcode", e)

            return ""
        }
    }
}
