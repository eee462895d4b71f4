/*
 * Serves device data for locks, keypads, door position sensors and alarm hubs by calling
 * RemoteDataRepo: device lists, auth material, capabilities, time zone offsets, offline keys, and
 * firmware update info and images. One-shot suspend getters call the repo and then, depending on
 * the method, return null or an empty result, or throw. The observe methods return StateFlows kept
 * per device in concurrent maps and fill them from coroutines on a private supervisor scope. The
 * refresh methods fetch again and write into those same flows. A lock firmware image can only be
 * fetched after its update info, because the update info supplies the chip id and the version to
 * download.
 */
package com.quabevan.base.device.communication.impl

import com.quabevan.BrabeFen
import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.OfflineKeys
import com.quabevan.base.device.communication.model.UncommissionedDeviceInfo
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.FirmwareUpdateInfo
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.base.device.model.PeripheralType.AlarmHub
import com.quabevan.base.device.model.PeripheralType.DoorPositionSensor
import com.quabevan.base.device.model.PeripheralType.Keypad
import com.quabevan.base.device.model.PeripheralType.Lock
import com.quabevan.base.device.model.TimeZoneOffsets
import com.quabevan.base.device.model.timeZoneId
import com.quabevan.base.exception.BrabeFenException
import com.quabevan.base.exception.DeviceNotFoundException
import com.quabevan.base.exception.UnsupportedDeviceTypeArgumentException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.provider.AbstractDeviceDataProvider
import com.quabevan.base.provider.getDeviceCapabilities
import com.quabevan.base.provider.getDeviceInfo
import com.quabevan.base.util.KeyedMutex
import com.quabevan.base.util.unsafeLazy
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.data.RemoteDataRepo
import com.quabevan.model.User
import com.quabevan.model.isOwner
import com.quabevan.model.toOfflineKeys
import com.quabevan.model.toUserList
import com.quabevan.model.data.capabilities.Capabilities
import com.quabevan.model.data.capabilities.Chipset
import com.quabevan.model.data.capabilities.chipsets
import com.quabevan.network.convert
import com.quabevan.network.fold
import com.quabevan.network.getOrElse
import com.quabevan.network.getOrNull
import com.quabevan.network.getOrThrow
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.util.Data
import com.quabevan.util.hexToByteArray
import com.quabevan.util.safeParallelMap
import com.quabevan.util.toMaskedString
import com.github.michaelbull.result.get
import com.github.michaelbull.result.map
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import com.quabevan.ble.connection.TimeZoneOffsets as BleTimeZoneOffsets

/**
 * Open so subclasses can override the open getters. The dispatcher only sets where the internal
 * scope runs; the initial observe loads switch to Dispatchers.IO.
 */
open class DefaultDeviceDataProvider(
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AbstractDeviceDataProvider() {
    companion object {
        private val logger: Logger = BrabeFenLogging.getLogger("DefaultDeviceDataProvider")
    }

    /**
     * Read on first use, so constructing the provider does not touch BrabeFen.remoteRepo.
     */
    private val repo: RemoteDataRepo by unsafeLazy { BrabeFen.remoteRepo }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling this scope or the other loads
     * started on it. Work launched here is not tied to the caller of the observe methods.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * An empty list is the signal to observeAllDevices that nothing is loaded yet, so an account
     * with no devices starts a reload on every observe call.
     */
    private val mutableDevices = MutableStateFlow<List<DeviceInfo>>(listOf())
    val devicesFlow: StateFlow<List<DeviceInfo>> = mutableDevices
    /**
     * Serializes only the device refreshes started from observeAllDevices; a direct call to
     * refreshDevices does not take it.
     */
    private val refreshMutex = Mutex()
    /**
     * One flow per device, where null means not loaded yet, an unsupported type or a failed load.
     * refreshDeviceCapabilities writes to these flows only inside capabilitiesMutex.withLock for
     * that device.
     */
    private val capabilityFlows = ConcurrentHashMap<DeviceId, MutableStateFlow<Capabilities?>>()
    private val capabilitiesMutex = KeyedMutex<DeviceId>()
    /**
     * Same layout as capabilityFlows, for device info; refreshDeviceInfo writes only inside
     * deviceInfoMutex.withLock for that device.
     */
    private val deviceInfoFlows = ConcurrentHashMap<DeviceId, MutableStateFlow<DeviceInfo?>>()
    private val deviceInfoMutex = KeyedMutex<DeviceId>()

    /**
     * Copies the BLE offsets field by field in constructor order, so both types must keep the same
     * order of fields. getDeviceTimeZoneOffsetsOrNull uses it on the result of updateTimeZone.
     */
    fun BleTimeZoneOffsets.convert(): TimeZoneOffsets =
        TimeZoneOffsets(
            timeZoneOffsetInitial,
            transitionTime1,
            timeZoneOffsetTransition1,
            transitionTime2,
            timeZoneOffsetTransition2
        )

    /**
     * Locks and alarms are requested at the same time. Keypads and door position sensors can only
     * be requested once the locks are known, and those requests run in parallel, one per lock.
     * Every failed request is logged or ignored and treated as empty, so the result can be partial
     * but the method does not fail on repo errors.
     */
    override suspend fun getAllDevices(): List<DeviceInfo> {
        logger.d("Getting device started")
        // Started with async on the provider scope, so the request is not a child of the caller's
        // job.
        val deferredLocks = scope.async {
            logger.d("Getting locks")
            repo.rawLocks().getOrElse {
                logger.e(it, "Can't get locks")
                emptyList()
            }
        }
        val deferredAlarms = scope.async {
            logger.d("Getting alarms")
            repo.alarms().getOrElse {
                logger.e(it, "Can't get alarms")
                emptyList()
            }
        }

        // Both requests are started before either is awaited, so they overlap.
        val lockInfoList = deferredLocks.await()
        val alarmInfoList = deferredAlarms.await()

        // When a lock's keypad request fails, that lock contributes no keypads and the other locks
        // are unaffected.
        val keypadsInfo = lockInfoList.safeParallelMap { lockInfo ->
            logger.d("Getting keypads for lock $lockInfo")
            repo.keypadsForLock(lockInfo)
                .getOrElse { emptyList() }
        }

        val dpsInfo = lockInfoList.safeParallelMap { lockInfo ->
            logger.d("Getting dps for lock $lockInfo")
            repo.dpsForLock(lockInfo)
                .getOrElse { emptyList() }
        }

        logger.d("Getting device finished")
        // The result is ordered as locks, then keypads, then alarms, then door position sensors.
        return lockInfoList + keypadsInfo + alarmInfoList + dpsInfo
    }

    override suspend fun getChipsetsFromCapability(deviceId: DeviceId): Map<Int, Chipset> =
        getDeviceCapabilities(deviceId).chipsets

    /**
     * A lock needs its full entity, and getLock throws DeviceNotFoundException when the repo
     * fails. Door position sensors and alarm hubs return fixed objects with no per-device data.
     * Any other type throws IllegalArgumentException.
     */
    override suspend fun getDeviceAuthData(deviceId: DeviceId): DeviceAuthData = when (deviceId.type) {
        Lock -> getLockAuthData(getLock(deviceId))
        Keypad -> getKeypadAuthData(deviceId)
        DoorPositionSensor -> DeviceAuthData.DoorPositionSensorAuthData
        AlarmHub -> DeviceAuthData.AlarmHubAuthData
        else -> throw IllegalArgumentException("Unsupported device type: $deviceId")
    }

    /**
     * Throws IllegalArgumentException when the keypad has no lockId. Throws IllegalStateException
     * when the key request fails or the client handshake key is missing; the key is decoded from
     * hex.
     */
    private suspend fun getKeypadAuthData(deviceId: DeviceId): DeviceAuthData.KeypadAuthData {
        val keypadInfo = getKeypad(deviceId)
        val keys = repo.getKeypadKeys(deviceId.id, requireNotNull(keypadInfo.lockId))
            .getOrElse { error("Can't get keypad keys") }
        val key = keys.clientHandshakeKey?.hexToByteArray()
            ?: error("Can't get keypad client key")
        return DeviceAuthData.KeypadAuthData(key)
    }

    /**
     * A missing or empty user list gives InvalidAuthData. When loaded offline keys exist, the
     * first one is used.
     */
    private suspend fun getLockAuthData(lockInfo: LockEntity): DeviceAuthData {
        val users = lockInfo.users?.takeIf { it.isNotEmpty() }?.toUserList()
            ?: run {
                logger.e("There is no users")
                return DeviceAuthData.InvalidAuthData
            }
        val keys = lockInfo.offlineKeys?.toOfflineKeys()
        val key = keys?.loaded?.firstOrNull()
            ?.also { logger.d("Offline Key exist!") }
        // The flag depends only on pending keys, not on the loaded key. For example, created=[k1]
        // and deleted=[] gives true, and offlineKeys of null gives false.
        val requireOfflineKeysUpdate = keys?.let { it.created.isNotEmpty() || it.deleted.isNotEmpty() } ?: false

        return if (key != null) {
            // The key's user must be in the lock's user list and have a non-null type; otherwise
            // the result is InvalidAuthData.
            val user = users.firstOrNull { it.id == key.userId } ?: run {
                logger.e("Unknown user")
                return DeviceAuthData.InvalidAuthData
            }
            val type = user.userType ?: run {
                logger.e("Unknown user")
                return DeviceAuthData.InvalidAuthData
            }
            val isOwner = type.isOwner
            // A loaded key whose key string is null throws IllegalStateException instead of
            // returning InvalidAuthData.
            DeviceAuthData.LockAuthData(
                isOwner = isOwner,
                offlineKey = Data.hexToBytes(key.key ?: error("key is null")),
                keySlot = key.slot,
                requireOfflineKeysUpdate = requireOfflineKeysUpdate,
            )
        } else {
            logger.d("Offline Key not exist!")
            // Without an offline key, owner status comes from the current user. If fetching the
            // current user fails, the id is empty.
            val currentUser = repo.currentUser().getOrNull()
            val currentUserId = currentUser?.id.orEmpty()
            // The empty check keeps a lock user with an empty id from matching. For example,
            // currentUserId "" gives isOwner false even if such a user is an Owner.
            val isOwner = currentUserId.isNotEmpty() && users.any {
                it.id == currentUserId && it.userType == User.UserType.Owner
            }
            DeviceAuthData.LockAuthData(
                isOwner = isOwner,
                offlineKey = null,
                keySlot = null,
                requireOfflineKeysUpdate = requireOfflineKeysUpdate,
            )
        }
    }

    /**
     * Each type reads its own field from the capabilities response. Repo failures propagate
     * through getOrThrow, so null comes only from unsupported types, including AlarmHub, or from
     * an absent field in the response.
     */
    override suspend fun getDeviceCapabilitiesOrNull(deviceId: DeviceId): Capabilities? = when (deviceId.type) {
        Lock -> repo.getDeviceCapabilities(Lock.queryString, deviceId.id).getOrThrow().lock
        Keypad -> repo.getDeviceCapabilities(Keypad.queryString, deviceId.id).getOrThrow().keypad
        DoorPositionSensor -> repo.getDeviceCapabilities(DoorPositionSensor.queryString, deviceId.id)
            .getOrThrow().dps
        else -> {
            logger.e("PeripheralType not recognized when getting device capability")
            null
        }
    }

    /**
     * Repo failures are logged and give null. Unsupported types throw instead.
     */
    override suspend fun getDeviceInfoOrNull(deviceId: DeviceId): DeviceInfo? = when (deviceId.type) {
        Lock -> repo.rawLock(deviceId.id).getOrElse {
            logger.e(it, "Can't get lock info")
            null
        }

        Keypad -> repo.keypad(deviceId.id).getOrElse {
            logger.e(it, "Can't get keypad info")
            null
        }

        DoorPositionSensor -> repo.dps(deviceId.id).getOrElse {
            logger.e(it, "Can't get door position sensor info")
            null
        }

        AlarmHub -> repo.alarmHub(deviceId.id, false).getOrElse {
            logger.e(it, "Can't get alarm hub info")
            null
        }

        else -> throw IllegalArgumentException("Unsupported device type: $deviceId")
    }

    /**
     * A successful fetch with no offline keys gives empty lists, not null; null means only that
     * the repo call failed. Loaded keys are dropped, and only the created and deleted keys are
     * wrapped.
     */
    override suspend fun getDeviceOfflineKeysOrNull(deviceId: DeviceId): OfflineKeys? {
        requireDeviceType(deviceId, Lock)
        return repo.rawLock(deviceId.id).fold({
            it.offlineKeys?.toOfflineKeys()?.let { offlineKeys ->
                OfflineKeys(
                    created = offlineKeys.created.map { key -> OfflineKeyItem(key) },
                    deleted = offlineKeys.deleted.map { key -> OfflineKeyItem(key) },
                )
            } ?: OfflineKeys(emptyList(), emptyList())
        }, {
            logger.w(it, "Can't get device offline keys")
            null
        })
    }

    /**
     * getDeviceTimeZoneOffsetsOrNull goes through this open method, so a subclass can supply the
     * zone.
     */
    open suspend fun getDeviceTimeZoneId(deviceId: DeviceId): ZoneId? = getDeviceInfo(deviceId).timeZoneId

    /**
     * Takes the system default zone or the device zone and sends its id through updateTimeZone,
     * then converts the offsets that come back. An error while looking up the zone, a null zone id
     * or a failed update each give null.
     */
    override suspend fun getDeviceTimeZoneOffsetsOrNull(
        deviceId: DeviceId,
        useDeviceTimeZone: Boolean
    ): TimeZoneOffsets? {
        requireDeviceType(deviceId, Lock)
        val deviceTimeZoneId = try {
            if (!useDeviceTimeZone) ZoneId.systemDefault().id else getDeviceTimeZoneId(deviceId)?.id
        } catch (e: Throwable) {
            logger.e(e, "Can't get device time zone id")
            return null
        }

        if (deviceTimeZoneId == null) {
            logger.e("Device time zone id is null")
            return null
        }

        return repo
            .updateTimeZone(deviceId.id, deviceTimeZoneId)
            .fold({ it.convert() }, {
                logger.w(it, "Can't update device time zone")
                null
            })
    }

    /**
     * For a lock, a null chipsetName throws IllegalArgumentException. dataSize is taken from the
     * downloaded byte array, and currentVersion is the value passed in, not the new version.
     */
    @Throws(IOException::class)
    final override suspend fun getFirmwareUpdateImage(
        deviceId: DeviceId,
        currentVersion: FirmwareVersion,
        chipsetName: String?
    ): FirmwareUpdateImage {
        val fwData = when (deviceId.type) {
            Lock -> {
                val chipset = requireNotNull(chipsetName)
                getLockFirmwareImage(deviceId, currentVersion, chipset)
            }
            Keypad -> getKeypadFirmwareImage(deviceId, currentVersion)
            DoorPositionSensor -> getDoorPositionSensorFirmwareImage(deviceId, currentVersion)
            else -> throw UnsupportedDeviceTypeArgumentException(deviceId)
        }

        val dataSize = fwData.size
        return object : FirmwareUpdateImage {
            override val currentVersion = currentVersion
            override val data = fwData
            override val dataSize = dataSize
        }
    }

    /**
     * For a lock, singleOrNull gives null when the list has zero or several entries, but a
     * response with no update info throws earlier, in getLockFirmwareUpdatesInfo. Failures for
     * keypads and door position sensors are logged and give null.
     */
    override suspend fun getFirmwareUpdateInfo(
        deviceId: DeviceId,
        currentVersion: FirmwareVersion,
        chipsetName: String?
    ): FirmwareUpdateInfo? = when (deviceId.type) {
        Lock -> getLockFirmwareUpdatesInfo(
            deviceId,
            mapOf(requireNotNull(chipsetName) to currentVersion)
        ).singleOrNull()

        // An update is reported only when the offered version differs from the current one
        Keypad -> repo.getKeypadFirmwareUpdateInfo(deviceId.id, currentVersion.value).fold({ response ->
            val version = response.updateInfo?.version
            if (version != null && version != currentVersion.value) {
                FirmwareUpdateInfo(Chipset.UNKNOWN, currentVersion, version)
            } else {
                null
            }
        }, {
            logger.w(it, "Can't get keypad firmware update info")
            null
        })

        // updateInfo is read without a null check here, unlike the keypad branch. For example,
        // current "1.2.0" with offered "1.2.0" gives null.
        DoorPositionSensor -> repo.getDoorPositionSensorFirmwareUpdateInfo(deviceId.id, currentVersion.value)
            .fold({ response ->
                val version = response.updateInfo.version
                if (version != currentVersion.value) {
                    FirmwareUpdateInfo(Chipset.UNKNOWN, currentVersion, version)
                } else {
                    null
                }
            }, {
                logger.w(it, "Can't get door position sensor firmware update info")
                null
            })

        else -> throw UnsupportedDeviceTypeArgumentException(deviceId)
    }

    /**
     * An empty map returns an empty list without a request. A missing update info or a failed
     * request throws BrabeFenException. Each returned chip is decoded, and its id is looked up in
     * currentVersions with getValue, so the map keys must equal Chipset ids. A chip that is not in
     * the map throws NoSuchElementException.
     */
    override suspend fun getLockFirmwareUpdatesInfo(
        deviceId: DeviceId,
        currentVersions: Map<String, FirmwareVersion>
    ): List<FirmwareUpdateInfo> {
        requireDeviceType(deviceId, Lock)
        if (currentVersions.isEmpty()) return emptyList()

        val body = currentVersions.mapValues { it.value.value }
        val firmwareInfo = repo.getLockFirmwareUpdateInfo(deviceId.id, body).fold({
            it.updateInfo ?: throw BrabeFenException("There is no firmware update info for $body")
        }, {
            throw BrabeFenException("Can't get firmware updates", it)
        })
        return firmwareInfo.map { info ->
            val chipset = Chipset.decode(info.chip)
            FirmwareUpdateInfo(
                chipset = chipset,
                currentVersion = currentVersions.getValue(chipset.id),
                updateVersion = info.version
            )
        }
    }

    /**
     * The primary chip is the chipsets entry under key 1, or null when that key is absent.
     */
    override suspend fun getPrimaryChip(deviceId: DeviceId): Chipset? =
        getDeviceCapabilities(deviceId).chipsets[1]

    /**
     * Requests the binary for the current version, unlike locks, which use the offered version. A
     * failure is wrapped in BrabeFenException.
     */
    @Throws(IOException::class)
    suspend fun getDoorPositionSensorFirmwareImage(
        deviceId: DeviceId,
        currentVersion: FirmwareVersion
    ): ByteArray {
        requireDeviceType(deviceId, DoorPositionSensor)
        return repo.getDoorPositionSensorFirmwareBinary(deviceId.id, currentVersion.value)
            .fold({ it.bytes() }, {
                throw BrabeFenException("Can't get firmware image", it)
            })
    }

    /**
     * Requests the binary for the current version, as for door position sensors. A failure is
     * wrapped in BrabeFenException.
     */
    @Throws(IOException::class)
    suspend fun getKeypadFirmwareImage(
        deviceId: DeviceId,
        currentVersion: FirmwareVersion
    ): ByteArray {
        requireDeviceType(deviceId, Keypad)
        return repo.getKeypadFirmwareBinary(deviceId.id, currentVersion.value)
            .fold({ it.bytes() }, {
                throw BrabeFenException("Can't get firmware image", it)
            })
    }

    /**
     * Any repo failure becomes DeviceNotFoundException, whatever the cause.
     */
    open suspend fun getKeypad(deviceId: DeviceId): KeypadEntity = repo.keypad(deviceId.id).getOrElse {
        throw DeviceNotFoundException("Keypad $deviceId not found")
    }

    /**
     * Any repo failure becomes DeviceNotFoundException, whatever the cause; getDeviceAuthData uses
     * it for locks.
     */
    open suspend fun getLock(deviceId: DeviceId): LockEntity = repo.rawLock(deviceId.id).getOrElse {
        throw DeviceNotFoundException("Lock $deviceId not found")
    }

    @Throws(IOException::class)
    suspend fun getLockFirmwareImage(
        deviceId: DeviceId,
        currentVersion: FirmwareVersion,
        chipsetName: String,
    ): ByteArray {
        requireDeviceType(deviceId, Lock)
        // The binary is requested for the version the update info offers. If there is no update
        // entry, or more than one, BrabeFenException is thrown.
        val infos = getLockFirmwareUpdatesInfo(deviceId, mapOf(chipsetName to currentVersion))
        val fwInfo = infos.singleOrNull() ?: throw BrabeFenException("There is no firmware update")
        // The chip id comes from the decoded update info, not from the chipsetName passed in.
        return repo.getLockFirmwareBinary(deviceId.id, fwInfo.chipset.id, fwInfo.updateVersion)
            .fold({ it.bytes() }, { error ->
                throw BrabeFenException("Can't get firmware image", error)
            })
    }

    /**
     * Returns at once. Calls made while the list is still empty each queue another full refresh
     * behind refreshMutex, and each of those calls getAllDevices again.
     */
    override fun observeAllDevices(): StateFlow<List<DeviceInfo>> {
        logger.d("Getting observeAllDevices")
        if (devicesFlow.value.isEmpty()) {
            scope.launch {
                refreshMutex.withLock { refreshDevices() }
            }
        }
        return devicesFlow
    }

    /**
     * The first call for a device creates its flow and starts a load on IO. While the value stays
     * null, each call starts another refresh.
     */
    override fun observeDeviceCapabilities(deviceId: DeviceId): StateFlow<Capabilities?> {
        val flow = capabilityFlows.getOrPut(deviceId) {
            MutableStateFlow<Capabilities?>(null).also { flow ->
                scope.launch(Dispatchers.IO) {
                    flow.value = getDeviceCapabilitiesOrNull(deviceId)
                }
            }
        }
        if (flow.value == null) {
            scope.launch {
                refreshDeviceCapabilities(deviceId)
            }
        }
        return flow.asStateFlow()
    }

    /**
     * Same caching and reload rules as observeDeviceCapabilities, applied to device info.
     */
    override fun observeDeviceInfo(deviceId: DeviceId): StateFlow<DeviceInfo?> {
        val flow = deviceInfoFlows.getOrPut(deviceId) {
            MutableStateFlow<DeviceInfo?>(null).also { flow ->
                scope.launch(Dispatchers.IO) {
                    flow.value = getDeviceInfoOrNull(deviceId)
                }
            }
        }
        if (flow.value == null) {
            scope.launch {
                refreshDeviceInfo(deviceId)
            }
        }
        return flow.asStateFlow()
    }

    /**
     * The info is not stored, so nothing in this provider can read it back.
     */
    override fun putUncommissionedDeviceInfo(deviceId: DeviceId, info: UncommissionedDeviceInfo) {
        // No-op
    }

    /**
     * The fetch runs outside the lock, and only the write is serialized per device. getOrPut
     * creates the flow when a refresh comes before any observe, so a later observe reuses it.
     * Fetch errors propagate to the caller.
     */
    override suspend fun refreshDeviceCapabilities(deviceId: DeviceId) {
        val capabilities = getDeviceCapabilitiesOrNull(deviceId)
        capabilitiesMutex.withLock(deviceId) {
            capabilityFlows.getOrPut(deviceId) { MutableStateFlow(null) }.value = capabilities
        }
    }

    /**
     * A failed fetch gives null, and that null replaces any earlier value in the flow.
     */
    override suspend fun refreshDeviceInfo(deviceId: DeviceId) {
        val deviceInfo = getDeviceInfoOrNull(deviceId)
        deviceInfoMutex.withLock(deviceId) {
            deviceInfoFlows.getOrPut(deviceId) { MutableStateFlow(null) }.value = deviceInfo
        }
    }

    /**
     * Replaces the whole list. Because getAllDevices turns failures into empty lists, a failed
     * load can emit a partial or empty list.
     */
    override suspend fun refreshDevices() {
        mutableDevices.emit(getAllDevices())
    }

    /**
     * Wraps a BLE offline key for the base model. The hex key is decoded once, when the object is
     * built, and toString prints the handshake key through toMaskedString instead of the raw
     * bytes.
     */
    class OfflineKeyItem(val keyInfo: OfflineKey) :
        com.quabevan.base.device.communication.model.OfflineKey {
        override val slot: Int = keyInfo.slot
        override val handshakeKey: ByteArray? = keyInfo.key?.hexToByteArray()
        override val userId: String = keyInfo.userId

        override fun toString(): String =
            "OfflineKey(slot=$slot, handshakeKey=${handshakeKey.toMaskedString()})"
    }
}
