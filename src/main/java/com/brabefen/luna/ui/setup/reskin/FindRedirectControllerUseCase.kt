/*
 * Turns a serial number plus the current device type into an ActivityRedirectController wrapped in
 * AuResult by reading the matching device from its repository. For keypads, bridges and door
 * position sensors it then reads the linked lock, and the lock controller is built from that lock.
 * A lookup that comes back null becomes an AuResult.Failure holding a NullPointerException instead
 * of a thrown exception. Alarm types succeed without any lookup, and types with no branch log an
 * error and fall back to a default controller. The class keeps no state besides the injected
 * repositories, and invoke is a suspend function, so it must run inside a coroutine.
 */
package com.brabefen.luna.ui.setup.reskin

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.doorpositionsensors.repository.DoorPositionSensorRepository
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.ActivityRedirectController
import com.brabefen.luna.utils.ActivityRedirectController.AbsDashboardRedirectController
import com.brabefen.luna.utils.ActivityRedirectController.AbsLockRedirectController
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import javax.inject.Inject
import org.slf4j.LoggerFactory

class FindRedirectControllerUseCase @Inject constructor(
    private val lockRepository: LockRepository,
    private val keypadRepository: KeypadRepository,
    private val keypadCapabilitiesRepository: KeypadCapabilitiesRepository,
    private val bridgeRepository: BridgeRepository,
    private val doorbellRepository: DoorbellRepository,
    private val waSystemRepository: WindowActuatorSystemRepository,
    private val doorPositionSensorRepository: DoorPositionSensorRepository
) {

    /**
     * Find the redirect controller needed to redirect to a specific destination based on the serialNumber and
     * device type (deviceType is the current device type hence the redirect controller may not match the same device type)
     */
    suspend operator fun invoke(
        serialNumber: String,
        deviceType: AAEDeviceType
    ): AuResult<ActivityRedirectController> = when (deviceType) {
        // The let block always returns a non-null Success, so the elvis run block is reached only
        // when no lock matches the serial number.
        AAEDeviceType.LOCK -> {
            lockRepository.getLockBySerialNumber(serialNumber)?.let {
                AuResult.Success(
                    AbsLockRedirectController.LockRedirectController(
                        deviceType = deviceType,
                        lock = it
                    )
                )
            } ?: run {
                AuResult.Failure(
                    NullPointerException("Could not find lock $serialNumber for current user.")
                )
            }
        }
        // All three lookups run before any check, and the capabilities lookup runs even when no
        // keypad is found. The when then reports only the first missing piece, in this order:
        // keypad, lock, capabilities.
        AAEDeviceType.KEYPAD -> {
            val keypad = keypadRepository.getUserKeypadBySerialNumber(serialNumber)
            // A null lock here is not reported at this line, but it still ends in the Failure of
            // the lock branch below, so a keypad without a lockID never yields Success.
            val lock = keypad?.lockID?.let { lockRepository.lockFromDB(it) } // null allowed if keypad not linked to any lock
            // Whatever valueOrNull maps to null is reported below as missing keypad capabilities.
            val keypadCapabilities = keypadCapabilitiesRepository.getKeypadCapabilities(serialNumber).valueOrNull()
            when {
                keypad == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find keypad matching the serial number $serialNumber under the current user's account."
                        )
                    )
                }
                // Reached when the keypad exists but has no lockID, or when its lockID has no
                // match in the lock database.
                lock == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find the lock that is currently associated with the " +
                                "keypad's (sn=$serialNumber, id=${"REDACTED"} associated lock matching the serial number " +
                                "$serialNumber under the current user's account."
                        )
                    )
                }
                keypadCapabilities == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find the keypad capabilities for the keypad (sn=$serialNumber, id=${"REDACTED"}"
                        )
                    )
                }
                else -> {
                    // Smart casts make keypad, lock and keypadCapabilities non-null here. A null
                    // settingsVersion is passed on as an empty string.
                    AuResult.Success(AbsLockRedirectController.KeypadRedirectController(
                        deviceType = deviceType,
                        lock = lock,
                        keypad = keypad,
                        keypadSettingsVersion= keypadCapabilities.settingsVersion.orEmpty()
                    ))
                }
            }
        }
        // Bridges follow the keypad pattern, but they need no capabilities lookup.
        AAEDeviceType.BRIDGE -> {
            val bridge = bridgeRepository.getBridgeBySerialNumber(serialNumber)
            // Only the first entry of lockId is used. For example, with ["a", "b"] only "a" is
            // looked up, and a null or empty list leaves lock null.
            val lock = bridge?.lockId?.firstOrNull()?.let { lockRepository.lockFromDB(it) } // null allowed if bridge not linked to any lock
            when {
                bridge == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find bridge matching the serial number $serialNumber under the current user's account."
                        )
                    )
                }
                // Reached when the bridge exists but its first lock id is missing or unknown. The
                // Failure is returned even though the bridge itself was found.
                lock == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find the lock that is currently associated with the " +
                                "bridge's (sn=$serialNumber, id=${"REDACTED"}current user's account."
                        )
                    )
                }
                else -> {
                    AuResult.Success(
                        AbsLockRedirectController.BridgeRedirectController(
                            deviceType = deviceType,
                            lock = lock,
                            bridge = bridge,
                        )
                    )
                }
            }
        }
        // Uses the same let-or-run shape as the lock branch, reading the doorbell from the
        // database by serial number.
        AAEDeviceType.DOORBELL -> {
            doorbellRepository.doorbellFromDbBySerialNumber(serialNumber)?.let {
                AuResult.Success(
                    AbsDashboardRedirectController.DoorbellRedirectController(
                        deviceType = deviceType,
                        doorbell = it
                    )
                )
            } ?: run {
                AuResult.Failure(
                    NullPointerException(
                        "Could not find doorbell matching the serial number $serialNumber under the current user's account."
                    )
                )
            }
        }
        // Every alarm-family type shares one branch, which uses no repository and ignores
        // serialNumber, so it never returns a Failure.
        AAEDeviceType.INTERNAL_SIREN,
        AAEDeviceType.EXTERNAL_SIREN,
        AAEDeviceType.INDOOR_CONTACT,
        AAEDeviceType.OUTDOOR_CONTACT,
        AAEDeviceType.BREAK_IN_SENSOR,
        AAEDeviceType.SMOKE_SENSOR,
        AAEDeviceType.KEYFOB,
        AAEDeviceType.BUTTON,
        AAEDeviceType.ALARM_KEYPAD,
        AAEDeviceType.ALARM_PIR_INDOOR,
        AAEDeviceType.ALARM_PIR_OUTDOOR,
        AAEDeviceType.ALARM_HUB -> {
            // deviceType keeps the specific alarm type, so callers can still tell, for example,
            // SMOKE_SENSOR from KEYFOB in the shared controller.
            AuResult.Success(
                AbsDashboardRedirectController.AlarmRedirectController(
                    deviceType = deviceType,
                    null
                )
            )
        }
        // The sensor is looked up only to find its lockID. The resulting controller carries just
        // the lock, not the sensor.
        AAEDeviceType.DOOR_POSITION_SENSOR -> {
            val doorPositionSensor = doorPositionSensorRepository.doorPositionSensorBySerialNumber(serialNumber)
            val lock = doorPositionSensor?.lockID?.let { lockRepository.lockFromDB(it) } // null allowed if sensor not linked to a lock
            when {
                doorPositionSensor == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find door position sensor matching the serial number $serialNumber under the current user's account."
                        )
                    )
                }
                // A sensor with no lockID, or with a lockID missing from the lock database, ends
                // here.
                lock == null -> {
                    AuResult.Failure(
                        NullPointerException(
                            "Could not find the lock that is currently associated with the door position sensor " +
                                "with sn=$serialNumber of current user's account."
                        )
                    )
                }
                else -> AuResult.Success(
                    AbsLockRedirectController.DoorPositionSensorRedirectController(
                        deviceType = deviceType,
                        lock = lock
                    )
                )
            }
        }

        // All four window actuator types resolve to one system lookup, which also receives
        // deviceType along with the serial number.
        AAEDeviceType.WINDOW_ACTUATOR_WA,
        AAEDeviceType.WINDOW_ACTUATOR_HUB,
        AAEDeviceType.WINDOW_ACTUATOR_REMOTE,
        AAEDeviceType.WINDOW_ACTUATOR_SYSTEM -> {
            waSystemRepository.getSystemFromDbByDeviceSerialNumber(serialNumber, deviceType)?.let {
                AuResult.Success(
                    AbsDashboardRedirectController.WASystemRedirectorController(
                        deviceType = deviceType,
                        waSystem = it
                    )
                )
            } ?: run {
                AuResult.Failure(
                    NullPointerException(
                        "Could not find window actuator system matching the serial number $serialNumber under the current user's account."
                    )
                )
            }
        }
        else -> {
            // Any other enum value is logged at error level but still returns Success, so callers
            // never get a Failure for an unhandled type.
            logger.error("Device type ${deviceType.name} not handled/implemented. Use default one.")
            AuResult.Success(
                AbsDashboardRedirectController.DefaultRedirectorController(deviceType)
            )
        }
    }

    companion object {
        /**
         * The logger is named after the simple class name and is shared by all instances.
         */
        private val logger = LoggerFactory.getLogger(FindRedirectControllerUseCase::class.simpleName)
    }
}
