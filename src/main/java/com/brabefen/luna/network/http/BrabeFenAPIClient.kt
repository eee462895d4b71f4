package com.brabefen.luna.network.http

import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.House
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.response.deviceCapabilities.DeviceCapabilitiesResponse
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.deviceResourceModel.LockInfoResponse
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.model.workswith.NestStructure
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity.LockOwnership
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse
import com.brabefen.luna.utils.BrabeFenUtils
import androidx.core.util.Pair
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import biweekly.util.ListMultimap
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.UnverifiedEntryCodeUser
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import com.quabevan.network.model.KeyConstants
import io.reactivex.Completable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import retrofit2.HttpException
import retrofit2.Response
import com.brabefen.luna.system.LunaConfig
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.slf4j.LoggerFactory
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem

/**
 * The Rx-style calls of the app's cloud API, and the response bodies they read.
 */
object BrabeFenAPIClient {

    private val LOG = LoggerFactory.getLogger(BrabeFenAPIClient::class.java)

    /** For subscriptions whose errors only need logging. */
    @JvmField
    val DEFAULT_SUBSCRIBE_ERROR: Consumer<Throwable> = Consumer { LOG.error("Unhandled error from a subscription", it) }

    /** An observer for streams whose items are ignored and whose errors are only logged. */
    @JvmStatic
    fun <T : Any> getDefaultObserver(): Observer<T> = object : Observer<T> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onNext(t: T) = Unit
        override fun onError(e: Throwable) = DEFAULT_SUBSCRIBE_ERROR.accept(e)
        override fun onComplete() = Unit
    }

    /** The single-value form of [getDefaultObserver]. */
    @JvmStatic
    fun <T : Any> getDefaultSingleObserver(): SingleObserver<T> = object : SingleObserver<T> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onSuccess(t: T) = Unit
        override fun onError(e: Throwable) = DEFAULT_SUBSCRIBE_ERROR.accept(e)
    }

    /** The feature switches for [appVersion]; none set is an empty object. */
    @JvmStatic
    fun getAppFeatures(appVersion: String): Single<JsonObject> = api().getAppFeatures(appVersion)

    /** The signed-in user, as the server knows it. */
    @JvmStatic
    fun getCurrentUserInfo(): Single<User> = api().getCurrentUser().map { User(it) }

    /** The houses the user has access to, each with its locks and users. */
    @JvmStatic
    fun getUserHouses(): Single<List<House>> = api().getUserHouses().map { houses -> houses.map(::houseFrom) }

    @JvmStatic
    fun getHouseInfo(houseID: String): Single<House> = api().getHouse(houseID).map(::houseFrom)

    /** The lock's JSON as the server sends it. */
    @JvmStatic
    fun getRawLockInfo(lockID: String): Single<JsonObject> = api().getLock(lockID)

    @JvmStatic
    fun getLockInfo(lockID: String): Single<Lock> = getRawLockInfo(lockID).map(::lockFrom)

    /** The lock's state as its bridge last reported it. */
    @JvmStatic
    fun getRemoteLockStatus(lock: Lock): Single<RemoteLockStatus> =
        api().getLockStatusRx(lock.getID()).map { RemoteLockStatus(lock.getID(), it) }

    /**
     * Who owns the lock on the server: nobody when the server has no such lock or no owner of it,
     * else the signed-in user or another user. Emits the lock with its ownership.
     */
    @JvmStatic
    fun isLockOwned(lock: Lock): Single<Pair<Lock, LockOwnership>> =
        getRawLockInfo(lock.getID()).map { json ->
            val owners = json.getAsJsonObject("users")?.entrySet()
                ?.filter { (_, access) -> (if (access.isJsonObject) access.asJsonObject.text("UserType") else access.asString) == User.ACCESS_OWNER }
                ?.map { it.key }.orEmpty()
            val ownership = when {
                owners.isEmpty() -> LockOwnership.NONE
                LunaConfig.getConfig().currentUserID in owners -> LockOwnership.CURRENT_USER
                else -> LockOwnership.OTHER_USER
            }
            Pair(lock, ownership)
        }.onErrorResumeNext { e: Throwable ->
            if (e is HttpException && e.code() == 404) Single.just(Pair(lock, LockOwnership.NONE)) else Single.error(e)
        }

    /** Asks for the remote factory reset of the lock with [serialNumber]; emits where the request stands. */
    @JvmStatic
    fun requestRemoteFactoryReset(serialNumber: String): Single<FactoryResetStatusResponse> =
        api().requestRemoteFactoryReset(serialNumber)

    /** Adds the lock, by its id and name, to the house; emits the house. */
    @JvmStatic
    fun addLockToHouse(lock: Lock, house: House): Single<House> =
        api().addLockRx(AddLockToHouseRequest(lockID = lock.getID(), name = lock.name, houseID = house.houseID)).map { house }

    /**
     * Adds the lock with [serialNumber] (one of the scanned [lockIds]) to the house under [name];
     * the server answers the lock's id.
     */
    @JvmStatic
    fun addLockToHouse(name: String?, house: House, serialNumber: String, lockIds: List<String>?, hostHardwareId: String?): Single<LockInfoResponse> =
        api().addLockRx(
            AddLockToHouseRequest(hostHardwareID = hostHardwareId, name = name, houseID = house.houseID, lockSN = serialNumber, scannedLockSNs = lockIds)
        )

    @JvmStatic
    fun associateNestStructure(house: House, structure: NestStructure): Single<JsonObject> =
        api().associateNestStructure(house.houseID, JsonObject().apply { addProperty("structureID", structure.structureId) })

    @JvmStatic
    fun dissociateNestStructure(house: House): Single<JsonObject> = api().dissociateNestStructure(house.houseID)

    /** Every lock of the user's houses. */
    @JvmStatic
    fun getUserLocks(): Single<List<Lock>> =
        api().getUserLocks().map { locks -> locks.keySet().map { id -> lockFrom(locks.getAsJsonObject(id), id) } }

    /** A new account; the server answers its id and a session token. */
    @JvmStatic
    fun createUser(
        firstName: String?, lastName: String?, password: String?, email: String?, phone: String?, region: String?
    ): Single<CreateUserResponse> = api().createUser(JsonObject().apply {
        addProperty("firstName", firstName)
        addProperty("lastName", lastName)
        addProperty("password", password)
        addProperty("email", email)
        addProperty("phone", phone)
        addProperty("region", region)
    })

    /** Whether the terms wait for the user's acceptance: the user answer says not accepted ([updateEulaStatus] records it). */
    @JvmStatic
    fun isEulaAcceptanceNeeded(): Single<Boolean> = api().getCurrentUser().map { it.eulaAccepted == false }

    /** Records that the user accepted the terms, and whether marketing may reach them. */
    @JvmStatic
    fun updateEulaStatus(accepted: Boolean, marketing: Boolean): Single<Response<JsonObject>> =
        api().updateUser(JsonObject().apply {
            addProperty("eulaAccepted", accepted)
            addProperty("marketingOptIn", marketing)
        })

    /** Sends the picture at [uri] as the signed-in user's profile picture; emits where the cloud keeps it. */
    @JvmStatic
    fun updateUserPicture(context: android.content.Context, uri: android.net.Uri): Single<String> = Single.defer {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        val type = (resolver.getType(uri) ?: "image/jpeg").toMediaType()
        val part = MultipartBody.Part.createFormData("file", uri.lastPathSegment ?: "picture", bytes.toRequestBody(type))
        api().updateUserPicture(part).map { it.getAsJsonObject("imageInfo").get("secure_url").asString }
    }

    /** Sends the picture at [uri] as the house's photo; emits where the cloud keeps it. */
    @JvmStatic
    fun updateHousePicture(context: android.content.Context, houseId: String, uri: android.net.Uri): Single<String> = Single.defer {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        val type = (resolver.getType(uri) ?: "image/jpeg").toMediaType()
        val part = MultipartBody.Part.createFormData("file", uri.lastPathSegment ?: "picture", bytes.toRequestBody(type))
        api().updateHousePicture(houseId, part).map { it.getAsJsonObject("imageInfo").get("secure_url").asString }
    }

    @JvmStatic
    fun updateHouseInfo(house: House, name: String): Single<JsonObject> =
        api().updateHouse(house.houseID, JsonObject().apply { addProperty("HouseName", name) })

    /** Sends [changes] to the lock's record; emits true once the server took them. */
    @JvmStatic
    fun updateLockInfo(lock: Lock, changes: JsonObject): Single<Boolean> = api().updateLock(lock.getID(), changes).map { true }

    @JvmStatic
    fun updateLockTimeZone(lock: Lock, timeZone: String): Single<JsonObject> =
        api().updateLockTimeZone(lock.getID(), JsonObject().apply { addProperty("timeZone", timeZone) })

    @JvmStatic
    fun removeUserFromLock(user: User, lock: Lock): Single<Boolean> =
        api().removeUserFromLock(lock.getID(), user.userID).map { true }

    @JvmStatic
    fun getHostHardwareInfo(hostHardwareID: String): Single<JsonObject> = api().getHostHardware(hostHardwareID)

    @JvmStatic
    fun disconnectBridge(bridgeID: String): Single<Any> = api().deleteBridge(bridgeID).map { it }

    /** Registers a new bridge for the manufacturer's id [mfgBridgeID], serving the lock [lockID]. */
    @JvmStatic
    fun createBridge(mfgBridgeID: String?, lockID: String, model: String): Single<BrabeFenAPIClientWrapper.CreateBridgeResponse> =
        api().postBridge(JsonObject().apply {
            addProperty("mfgBridgeID", mfgBridgeID)
            addProperty("lockID", lockID)
            addProperty("model", model)
        })

    @JvmStatic
    fun getBridgeInfo(bridgeID: String): Single<Bridge> = api().getBridgeRx(bridgeID)

    /** The lock's credentials by state, of [type] only when it is given. */
    @JvmStatic
    fun getLockCredentials(lockID: String, type: CredentialType?): Single<Map<EntryCodeState, List<Credential>>> =
        api().getLockCredentialsRx(lockID, type?.name)

    /** A credential-only user named like [user] on [lock], for a credential of [type]. */
    @JvmStatic
    fun createUnverifiedEntryCodeUser(user: UnverifiedEntryCodeUser, lock: Lock, type: CredentialType?): Single<CreateUnverifiedUsersResponse> =
        api().createUnverifiedUserRx(JsonObject().apply {
            addProperty("firstName", user.firstName)
            addProperty("lastName", user.lastName)
            addProperty("phone", user.phone)
            addProperty("lockID", lock.getID())
            addProperty("credentialType", (type ?: CredentialType.PIN).name)
        })

    /** Renames the credential-only [user] (known on [lock], when given); emits the server's answer. */
    @JvmStatic
    fun setUnverifiedUserName(user: User, firstName: String, lastName: String, lock: Lock?): Single<JsonObject> =
        api().updateUnverifiedUserRx(user.userID, JsonObject().apply {
            addProperty("firstName", firstName)
            addProperty("lastName", lastName)
            lock?.let { addProperty("lockID", it.getID()) }
        })

    /** The PIN and slot the server gives [user]'s credential of [type] on [lock] (the slot is null when it names none). */
    @JvmStatic
    fun generatePinForLock(lock: Lock, user: User, type: CredentialType?): Single<kotlin.Pair<String?, Int?>> =
        api().getOrGenerateCredential(lock.getID(), user.userID, type?.name).map { answer ->
            kotlin.Pair(
                answer.get("pin")?.takeUnless(JsonElement::isJsonNull)?.asString,
                answer.get("slot")?.takeUnless(JsonElement::isJsonNull)?.asInt
            )
        }

    /** Moves [credential] on [lock] by [command] ([intention]: its intent or its commit); answers the lock's credentials by state. */
    @JvmStatic
    fun updateEntryCodeState(
        lock: Lock, credential: Credential?, command: StateCommand, intention: StateCommandAction, hideActivityLog: Boolean
    ): Single<ListMultimap<EntryCodeState, Credential>> = Single.defer {
        val code = credential ?: return@defer Single.error(IllegalArgumentException("No credential to update"))
        val userId = code.user.userId ?: return@defer Single.error(IllegalArgumentException("No user for the credential"))
        api().putCredentialRx(lock.getID(), userId, JsonObject().apply {
            addProperty("type", code.type.name)
            addProperty("slot", code.slot)
            addProperty("intention", intention.name)
            addProperty("command", command.name)
            addProperty("pin", code.pin)
            code.schedule?.let { add("schedule", GsonSingleton.get().toJsonTree(it)) }
            addProperty("hideFromLockActivityLog", hideActivityLog)
        }).map { ListMultimap(it) }
    }

    /** Sends an [event] read from the lock's log to the lock's activity. */
    @JvmStatic
    fun postLockEventData(lockID: String, event: JsonObject): Completable = api().postLockEventData(lockID, event)

    @JvmStatic
    fun areOfflineNotificationsEnabled(bridgeID: String): Single<Boolean> =
        api().getOfflineNotifications(bridgeID).map { it.get("enabled")?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: false }

    @JvmStatic
    fun setOfflineNotificationsForBridge(bridgeID: String, enabled: Boolean): Single<JsonObject> =
        api().setOfflineNotifications(bridgeID, JsonObject().apply { addProperty("enabled", enabled) })

    /** The smart alerts of a lock. */
    @JvmStatic
    fun getSmartAlerts(lockID: String): Single<List<SmartAlert>> = api().getSmartAlerts(lockID)

    /** Makes the alert on its lock; the answer holds it with its rule id. */
    @JvmStatic
    fun createSmartAlerts(alert: SmartAlert): Single<JsonObject> = api().createSmartAlert(alert.deviceID ?: "", alert)

    @JvmStatic
    fun updateSmartAlert(alert: SmartAlert, ruleID: String): Single<JsonObject> = api().updateSmartAlert(ruleID, alert)

    /** Emits true once the rule is gone. */
    @JvmStatic
    fun deleteSmartAlert(ruleID: String): Single<Boolean> = api().deleteSmartAlert(ruleID).map { true }

    /** Registers the push token (and the debug token beside it); emits whether the server took it. */
    @JvmStatic
    fun registerGCMToken(token: String, debugToken: String): Single<Boolean> =
        api().registerPushToken(JsonObject().apply {
            addProperty("token", token)
            addProperty("debugToken", debugToken)
        }).map { it.get("token")?.asString == token }

    /** The temperature of the house's linked thermostat. */
    @JvmStatic
    fun getHouseTemperatureRx(house: House): Single<Double> =
        api().getHouseTemperature(house.houseID).map { it.get("temperature").asDouble }

    /** "home" or "away", as the house's linked thermostat says. */
    @JvmStatic
    fun getHomeAwayStatus(house: House): Single<String> = api().getHomeAwayStatus(house.houseID).map { it.get("status").asString }

    @JvmStatic
    fun setHomeAwayStatus(house: House, status: String): Single<Boolean> =
        api().setHomeAwayStatus(house.houseID, JsonObject().apply { addProperty("status", status) })
            .map { it.text("status") == status }

    /** The capabilities of the device [input] names; empty identifiers are left out. */
    @JvmStatic
    fun getDeviceCapabilities(input: CapabilitiesInput): Single<DeviceCapabilitiesResponse> =
        api().getDeviceCapabilities(linkedMapOf(
            "serialNumber" to input.serialNumber, "udID" to input.universalDeviceID, "hID" to input.hostID,
            "hhID" to input.hostHardwareID, "deviceType" to input.deviceType, "deviceID" to input.deviceID,
            "productID" to input.productID?.toString(), "productTypeID" to input.productTypeID?.toString()
        ).filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! })

    @JvmStatic
    fun getDeviceResources(universalDeviceId: String?, serialNumber: String?): Single<DeviceResourcesResponse> =
        api().getDeviceResourcesRx(universalDeviceId, serialNumber)

    /** Whether the cloud has the Dot enrolled to some user; a Dot it does not know is not enrolled. */
    @JvmStatic
    fun isDotEnrolled(dotId: String): Single<Boolean> = api().getDotEnrollment(dotId)
        .map { it.get("enrolled")?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: false }
        .onErrorResumeNext { e: Throwable -> if (e is HttpException && e.code() == 404) Single.just(false) else Single.error(e) }

    /** The announcements (id, title, message) waiting for the user, about the lock when one is given. */
    @JvmStatic
    fun getAnnouncementAlerts(userId: String, lockId: String?): Single<JsonArray> = api().getAnnouncements(userId, lockId)

    /** Marks the announcement as seen by the user, so it is not shown again. */
    @JvmStatic
    fun confirmAnnouncementAlert(userId: String, announcementId: String): Single<JsonObject> =
        api().confirmAnnouncement(userId, announcementId, JsonObject().apply { addProperty("confirmed", true) })

    /** The keypad as the server knows it. */
    @JvmStatic
    fun getKeypadInfo(keypad: Keypad): Single<Keypad> = api().getKeypad(keypad.getID()).map(Keypad::fromJson)

    /** The door position sensor as the server knows it. */
    @JvmStatic
    fun getDoorPositionSensorInfo(id: String): Single<DoorPositionSensorResponse> = api().getDoorPositionSensor(id)

    /** The doorbell (camera) as the server knows it. */
    @JvmStatic
    fun getDoorbell(doorbellId: String?): Single<Doorbell> = api().getDoorbellRx(doorbellId).map { Doorbell(it) }

    /** Renames the doorbell on the server; emits true once the server took it. */
    @JvmStatic
    fun updateDoorbellInfo(doorbell: Doorbell, newName: String): Single<Boolean> =
        api().updateDoorbellRx(doorbell.getID()!!, JsonObject().apply { addProperty("name", newName) }).map { true }

    /** Events are only logged for a signed-in session. */
    @JvmStatic
    fun isReadyForLogging(): Boolean = !LunaConfig.getConfig().accessToken.isNullOrBlank()

    private fun api(): BrabeFenAPI = BrabeFenUtils.getBrabeFenAPI()

    private fun JsonObject.text(key: String): String? = get(key)?.takeUnless(JsonElement::isJsonNull)?.asString

    /** A house from its JSON: its locks, cameras, window actuator systems and alarm hubs by id, and its users by id with their access ("superuser" for owners). */
    internal fun houseFrom(json: JsonObject): House {
        val house = House(json.text("HouseID"), json.text("HouseName"))
        house.imageUrl = json.getAsJsonObject("imageInfo")?.text("secure_url")
        json.getAsJsonObject("locks")?.let { locks ->
            house.locksMap = locks.keySet().associateWithTo(LinkedHashMap()) { id ->
                val summary = locks.get(id).takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()
                lockFrom(summary, id).apply {
                    houseID = house.houseID
                    houseName = house.name
                }
            }
        }
        // Its cameras (doorbells) by id, as its locks; the sync fetches each in full.
        json.getAsJsonObject(KeyConstants.KEY_CAMERAS)?.let { cameras ->
            house.doorbellsMap = cameras.keySet().associateWithTo(LinkedHashMap()) { id ->
                val summary = cameras.get(id).takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()
                Doorbell(DoorbellDto(summary.text("serialNumber").orEmpty(), id, null,
                    name = summary.text("name"), houseID = house.houseID))
            }
        }
        // Its window actuator systems by id, under the name the access answer gives them; the sync fetches each in full.
        json.getAsJsonObject("waSystems")?.let { systems ->
            house.setWindowActuatorMap(systems.keySet().associateWithTo(LinkedHashMap()) { id ->
                val summary = systems.get(id).takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()
                WindowActuatorSystem(id, house.houseID.orEmpty(), summary.text("name"), summary.text("serialNumber").orEmpty())
            })
        }
        // Its alarm hubs by alarm id, as its cameras; the sync fetches and stores each in full.
        json.getAsJsonObject("alarms")?.let { alarms ->
            house.alarmHubMap = alarms.keySet().associateWithTo(LinkedHashMap()) { id ->
                AlarmHub.default().copy(ID = id, houseId = house.houseID.orEmpty())
            }
        }
        json.getAsJsonObject("users")?.let { users ->
            val owners = LinkedHashMap<String, String>()
            val allUsers = LinkedHashMap<String, User>()
            for (id in users.keySet()) {
                val value = users.get(id)
                val access = if (value.isJsonObject) value.asJsonObject.text("UserType") else value.asString
                val user = User.getFromDB(id) ?: User(id)
                if (value.isJsonObject) {
                    val info = value.asJsonObject
                    info.text("FirstName")?.let { user.firstName = it }
                    info.text("LastName")?.let { user.lastName = it }
                }
                if (access == User.ACCESS_OWNER) owners[id] = access
                allUsers[id] = user
            }
            house.owners = owners
            house.allUsers = allUsers
        }
        return house
    }

    /** A lock from its JSON; [fallbackId] (the key the lock is listed under) where the JSON holds no LockID. */
    internal fun lockFrom(json: JsonObject, fallbackId: String? = null): Lock = Lock(json.text("LockID") ?: fallbackId).apply {
        name = json.text("LockName")
        serial = json.text("SerialNumber")
        houseID = json.text("HouseID")
        houseName = json.text("HouseName")
        sku = json.text("skuNumber")
        hostHardwareID = json.text("hostHardwareID")
        json.text("timeZone")?.let { setLockTimezone(it) }
        json.get("battery")?.takeUnless(JsonElement::isJsonNull)?.let { battery = it.asFloat }
    }

    /** An app of a partner that the user has linked to the account. */
    class MyAppsResponse {
        @SerializedName("partnerId")
        @JvmField
        var partnerId: String? = null

        @SerializedName("name")
        @JvmField
        var name: String? = null
    }

    /** What the server returns for a new account. */
    class CreateUserResponse {
        @SerializedName("userId")
        @JvmField
        var id: String? = null

        @SerializedName("accessToken")
        @JvmField
        var accessToken: String? = null
    }

    /** The session of a signed-in user (also the payload of an access token). */
    class LoginResponse {
        @SerializedName("userId")
        @JvmField
        var userId: String? = null

        @SerializedName("installId")
        @JvmField
        var installId: String? = null

        @SerializedName("FirstName")
        @JvmField
        var firstName: String? = null

        @SerializedName("LastName")
        @JvmField
        var lastName: String? = null

        @SerializedName("email")
        @JvmField
        var email: List<String>? = null

        @SerializedName("phone")
        @JvmField
        var phone: List<String>? = null

        @SerializedName("accessToken")
        @JvmField
        var accessToken: String? = null
    }
}
