/*
 * Turns a WindowActuatorSystem into one Room row and back. The ids and hub registration values get
 * their own columns, so WindowActuatorSystemDao can query and update them. The whole system is
 * also kept as Gson JSON of a WindowActuatorSystemResponse, which response() parses again.
 */
package com.brabefen.luna.database.windowactuator

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.WindowActuatorSystemResponse

/**
 * A stored window actuator system: its ids, the hub's registration values and the rest of the
 * system as the server's JSON form.
 */
@Entity(tableName = "window_actuator_system")
data class WindowActuatorSystemEntity(
    @PrimaryKey
    val systemId: String,
    val houseId: String,
    val pubSubChannel: String?,
    val ratchet: String?,
    val provisionKey: String?,
    val systemJson: String,
) {
    /**
     * A system without a server response gets one built from its own fields, with accessRules set
     * to null and the time zone stored by its id, so the stored JSON has the response shape in
     * both cases.
     */
    constructor(system: WindowActuatorSystem) : this(
        systemId = system.systemId,
        houseId = system.houseId,
        pubSubChannel = system.pubSubChannel,
        ratchet = system.ratchet,
        provisionKey = system.provisionKey,
        systemJson = GsonSingleton.get().toJson(
            system.response ?: WindowActuatorSystemResponse(
                systemId = system.systemId,
                houseId = system.houseId,
                name = system.getName(),
                serialNumber = system.serialNumber,
                hubType = system.hubType,
                timeZone = system.timezone.id,
                pubSubChannel = system.pubSubChannel,
                ratchet = system.ratchet,
                provisionKey = system.provisionKey,
                users = system.users,
                invitations = system.invitations,
                accessRules = null,
            )
        ),
    )

    /**
     * Reads systemJson alone, so registration values changed through
     * updateHubRegistrationInfoWithSystemId do not appear in the result.
     */
    fun response(): WindowActuatorSystemResponse =
        GsonSingleton.get().fromJson(systemJson, WindowActuatorSystemResponse::class.java)
}
