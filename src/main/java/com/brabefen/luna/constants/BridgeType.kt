package com.brabefen.luna.constants

/**
 * Bridge hardware kinds, told apart by serial-number prefix or universal device id; a bridge of
 * none of these kinds has no type (null).
 */
enum class BridgeType {
    CORONADO1,
    CORONADO2,
    CORONADO3,
    CANCRI,
    VENUS;

    companion object {
        /** By serial prefix ([DeviceCode]). */
        @JvmStatic
        fun fromSerialNumber(serialNumber: String?): BridgeType? = when {
            serialNumber == null -> null
            serialNumber.startsWith(DeviceCode.CANCRI.value) -> CANCRI
            serialNumber.startsWith(DeviceCode.CORONADO1.value) -> CORONADO1
            serialNumber.startsWith(DeviceCode.CORONADO2.value) -> CORONADO2
            serialNumber.startsWith(DeviceCode.CORONADO3.value) -> CORONADO3
            else -> null
        }

        /** One universal device id stands for all Coronado bridges: it gives [CORONADO1]. */
        @JvmStatic
        fun fromUniversalDeviceId(universalDeviceId: String?): BridgeType? = when (universalDeviceId) {
            UniversalDeviceId.CANCRI.value -> CANCRI
            UniversalDeviceId.CORONADO.value -> CORONADO1
            UniversalDeviceId.VENUS.value -> VENUS
            else -> null
        }

        @JvmStatic
        fun isCancri(type: BridgeType?): Boolean = type == CANCRI

        @JvmStatic
        fun isCoronado(type: BridgeType?): Boolean = type == CORONADO1 || type == CORONADO2 || type == CORONADO3
    }
}
