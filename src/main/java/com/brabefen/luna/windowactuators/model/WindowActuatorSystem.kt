package com.brabefen.luna.windowactuators.model

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemEntity
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.windowactuators.model.setup.WaSystemUserType
import org.joda.time.DateTimeZone

/**
 * A window actuator system: a hub with the actuators and remotes paired to it, its users and
 * their access rules. Its events arrive on the hub's pubsub channel.
 */
class WindowActuatorSystem(
    var systemId: String = "",
    var houseId: String = "",
    private var name: String? = null,
    private var serial: String = "",
) : AAEDevice, DataStreamChannel {

    var pubSubChannel: String? = null
    var ratchet: String? = null
    var provisionKey: String? = null
    var hubType: String? = null
    var timezone: DateTimeZone = DateTimeZone.getDefault()

    /** The users of the system by user id. */
    var users: Map<String, WindowActuatorSystemResponse.SystemUser> = emptyMap()
    var invitations: List<WindowActuatorSystemResponse.Invitation> = emptyList()

    /** The access rules of the system's guests by rule id. */
    var accessRules: Map<String, Rule> = emptyMap()

    val serialNumber: String
        get() = serial

    /** The server's form the system was read from, kept so that storing it keeps every field. */
    var response: WindowActuatorSystemResponse? = null
        private set

    constructor(response: WindowActuatorSystemResponse) : this(
        response.systemId, response.houseId, response.name, response.serialNumber ?: ""
    ) {
        this.response = response
        pubSubChannel = response.pubSubChannel
        ratchet = response.ratchet
        provisionKey = response.provisionKey
        hubType = response.hubType
        timezone = response.timeZone?.takeIf { it.isNotBlank() }?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault()
        users = response.users ?: emptyMap()
        invitations = response.invitations ?: emptyList()
        accessRules = response.accessRules.orEmpty().mapNotNull { (id, rule) ->
            Rule.parse(rule, timezone, "WindowActuatorSystem")?.let { parsed -> parsed.setIdentifier(id); id to parsed }
        }.toMap()
    }

    /** The system as it was stored, with the registration values stored beside it. */
    constructor(entity: WindowActuatorSystemEntity) : this(entity.response()) {
        pubSubChannel = entity.pubSubChannel
        ratchet = entity.ratchet
        provisionKey = entity.provisionKey
    }

    /** The guests of the system (its users who are not owners), as app users. */
    val allGuestUsers: List<User>
        get() = users.values.filter { !isOwnerType(it) }.map { User(it) }

    /** The owners of the system, as app users. */
    fun getOwners(): Set<User> = users.values.filter { isOwnerType(it) }.map { User(it) }.toSet()

    /** The system's users who are not owners, as app users. */
    fun getInvitedOwnerAndGuests(): Set<User> = allGuestUsers.toSet()

    /** Everyone with access to the system. */
    val allUsers: Set<User>
        get() = getOwners() + getInvitedOwnerAndGuests()

    fun hasOwner(user: User?): Boolean = user != null && users[user.userID]?.let { isOwnerType(it) } == true

    fun hasGuest(user: User?): Boolean = user != null && users[user.userID]?.let { !isOwnerType(it) } == true

    /** The access rules the user holds on the system; none for an owner or a stranger. */
    fun getRulesForUser(user: User?): List<Rule> =
        user?.let { users[it.userID] }?.rules.orEmpty().mapNotNull { accessRules[it] }

    /** Owners always have access; a guest while one of their rules gives access now, or always when they have none. */
    fun hasAccess(user: User?): Boolean =
        hasOwner(user) || (hasGuest(user) && getRulesForUser(user).let { rules -> rules.isEmpty() || rules.any { it.hasAccessNow() } })

    /** The user's time-bound rule that next gives access, if any. */
    fun getNextRuleForUser(user: User): Rule? =
        getRulesForUser(user).filter { it.type != Rule.Type.ALWAYS }.minByOrNull { it.accessDate }

    fun supportOmniHub(): Boolean = HubType.getHubType(hubType) == HubType.OMNI

    private fun isOwnerType(user: WindowActuatorSystemResponse.SystemUser): Boolean =
        WaSystemUserType.SUPER_USER.name.equals(user.UserType, ignoreCase = true) ||
            "superuser".equals(user.UserType, ignoreCase = true)

    override fun getID(): String = systemId

    override fun setID(id: String) {
        systemId = id
    }

    override fun getName(): String? = name

    override fun setName(name: String?) {
        this.name = name
    }

    override fun getSerial(): String = serial

    override fun setSerial(serial: String) {
        this.serial = serial
    }

    override fun getDeviceType(): AAEDeviceType = AAEDeviceType.WINDOW_ACTUATOR_SYSTEM

    override fun getChannel(): String = pubSubChannel ?: ""

    override fun getProtocol(): DataStreamChannel.Protocol = DataStreamChannel.Protocol.PUBNUB

    override fun getProtocolURL(): String? = null

    override fun equals(other: Any?): Boolean = other is WindowActuatorSystem && other.systemId == systemId

    override fun hashCode(): Int = systemId.hashCode()
}
