package com.brabefen.luna.constants

/** Bridge hardware kinds, told apart by serial-number prefix or universal device id. */
enum class BridgeType {
    CONNECT,
    CORONADO,
    CANCRI,
    VENUS;

    companion object {
        /** By serial prefix ([DeviceCode]); any other bridge serial is a [CONNECT]. */
        @JvmStatic
        fun fromSerialNumber(serialNumber: String?): BridgeType = when {
            serialNumber == null -> CONNECT
            serialNumber.startsWith(DeviceCode.CANCRI.value) -> CANCRI
            serialNumber.startsWith(DeviceCode.CORONADO1.value) ||
                serialNumber.startsWith(DeviceCode.CORONADO2.value) ||
                serialNumber.startsWith(DeviceCode.CORONADO3.value) -> CORONADO
            else -> CONNECT
        }

        @JvmStatic
        fun fromUniversalDeviceId(universalDeviceId: String?): BridgeType = when (universalDeviceId) {
            UniversalDeviceId.CANCRI.value -> CANCRI
            UniversalDeviceId.CORONADO.value -> CORONADO
            UniversalDeviceId.VENUS.value -> VENUS
            else -> CONNECT
        }

        @JvmStatic
        fun isCancri(type: BridgeType?): Boolean = type == CANCRI

        @JvmStatic
        fun isCoronado(type: BridgeType?): Boolean = type == CORONADO
    }
}
