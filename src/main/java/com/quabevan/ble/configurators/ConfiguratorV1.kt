/*
 * Reads and writes lock settings, choosing a path by the parameter's subtype. Door ajar alert time
 * is read from the cached Lock model and written through the remote repository, with no BLE
 * traffic. Door sense is read with a door-state command and can only be switched off, by resetting
 * the magnetometer. Every other parameter goes through the generic get and set setting commands on
 * the connection. Each path fills in the Parameter it was given and returns that same object
 * inside Success, or else returns a Failure.
 */
package com.quabevan.ble.configurators

import com.quabevan.BrabeFen
import com.quabevan.ble.connection.LockConnection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.model.Lock
import com.quabevan.network.AuResult
import com.google.gson.JsonObject

/**
 * v1 Configurator for handling communication with the lock regarding settings such as door sense and door ajar auto lock timing
 */
class ConfiguratorV1 constructor(val lock: Lock, val connection: LockConnection) : Configurator {

    /**
     * Only calls the constructor; it keeps no cache or shared instance.
     */
    companion object Factory {
        fun create(lock: Lock, connection: LockConnection) : ConfiguratorV1 {
            return ConfiguratorV1(lock, connection)
        }
    }

    override suspend fun read(setting: Parameter<*>): AuResult<Parameter<*>> {
        return when (setting) {
            is Parameter.DoorAjarAlertTime -> {
                // A null timing is taken to mean the lock does not support door ajar alerts.
                val timing = lock.doorAjarTiming
                if (timing != null) {
                    // This is the caller's own object, not a copy, so the caller's parameter is
                    // updated in place.
                    val result = setting
                    result.value = timing.toInt()
                    AuResult.Success(result)
                } else {
                    AuResult.Failure(Error("Unable to retrieve door ajar alert setting because lock does not support door ajar alerts"))
                }
            }
            is Parameter.DoorSense -> {
                when (val result = connection.send(Command.GetDoorState(setting))) {
                    is AuResult.Success -> {
                        val doorState = result.value
                        if (doorState is JsonObject) {
                            // Any reported state other than "Init" counts as door sense enabled,
                            // so "Init" gives false and any other string gives true; a response
                            // without payload.value makes Gson throw instead of producing a
                            // Failure.
                            setting.value = when(doorState.get("payload").asJsonObject.get("value").asString) {
                                "Init" -> false
                                else -> true
                            }
                            AuResult.Success(setting)
                        } else {
                            AuResult.Failure(Error("Unable to read door sense setting"))
                        }
                    } is AuResult.Failure -> {
                        // Passes the connection's Failure through unchanged so its original error
                        // is kept.
                        result
                    } else -> {
                        AuResult.Failure(Error("Unable to read door sense setting"))
                    }
                }
            }
            else -> {
                val result = connection.send(Command.GetSetting(setting))
                if (result is AuResult.Success) {
                    val settingResponse = result.value as JsonObject
                    // Hands over the raw JsonElement, and the subclass's value setter converts it,
                    // so an OptionalIntParameter parses it to an Int.
                    setting.value = settingResponse.get("payload").asJsonObject.get("value")
                    AuResult.Success(setting)
                }  else {
                    // Any error from the connection is replaced by this generic message.
                    AuResult.Failure(Error("Unable to read ${setting.name}"))
                }
            }
        }
    }

    override suspend fun write(setting: Parameter<*>): AuResult<Parameter<*>> {
        return when (setting) {
            is Parameter.DoorAjarAlertTime -> {
                val lockId = lock.id
                if (lockId != null) {
                    val body = JsonObject()
                    // The parameter's name becomes the JSON key, and a value that is not an Int
                    // makes this cast throw.
                    body.addProperty(setting.name, setting.value as Int)
                    val result = BrabeFen.remoteRepo.updateLock(lockId, body)
                    if (result is AuResult.Success) {
                       AuResult.Success(setting)
                    } else {
                        AuResult.Failure(Error("Unable to update door ajar alert timing"))
                    }
                } else {
                    AuResult.Failure(Error("Unable to update door ajar alert timing"))
                }
            }
            is Parameter.DoorSense -> {
                // Only disabling goes over BLE: false sends ResetMagnetometer, while true is
                // refused because enabling needs calibration.
                if (setting.value == false) {
                    when (val result = connection.send(Command.ResetMagnetometer)) {
                        is AuResult.Success -> {
                            AuResult.Success(setting)
                        }
                        is AuResult.Failure -> {
                            result
                        }
                    }
                } else {
                    AuResult.Failure(Error("Door sense can only be enabled in calibration"))
                }
            }
            else -> {
                // The command carries the whole parameter, whose marshalledValue supplies the
                // number written to the lock.
                val result = connection.send(Command.SetSetting(setting))
                // This return leaves write directly with the same result that the when would have
                // produced.
                return if (result is AuResult.Success) {
                    AuResult.Success(setting)
                } else {
                    AuResult.Failure(Error("Unable to write ${setting.name}"))
                }
            }
        }
    }
}
