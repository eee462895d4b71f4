/*
 * Turns the cloud API's endpoints into suspend calls for coroutine code, and holds no state but
 * the injected API. Most methods run one endpoint inside wrap and pass the resulting ApiResponse
 * through toAuResult, where a body becomes Success and both an empty answer and an error become
 * Failure. Methods that return ApiResponse leave that distinction to their callers. Where a domain
 * model is wanted, mapSuccess converts only the success value, reusing BrabeFenAPIClient's
 * houseFrom and lockFrom for houses and locks and the alarm mappers for hubs, areas and devices. A
 * few methods call the API directly, and they either throw on a non-2xx answer or catch exceptions
 * themselves while letting coroutine cancellation through.
 */
package com.brabefen.luna.network.http

import com.brabefen.luna.ui.settings.matter.model.MatterCommissioningInfoResponse
import com.brabefen.luna.ui.settings.matter.model.MatterFabricInfo
import com.brabefen.luna.model.xmWifiSetup.VendorinfosResponse
import com.brabefen.luna.model.xmWifiSetup.XmWifiSetupResponse
import com.brabefen.luna.ui.ota.modal.ChipStatus
import com.brabefen.luna.utils.ktserialization.JsonUtil
import kotlinx.serialization.builtins.ListSerializer
import android.util.Base64
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestApproval
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestDenial
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.model.intf.AccessRequestCommand
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction
import java.io.File
import com.google.gson.annotations.SerializedName
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import retrofit2.Response
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.windowactuators.model.RemoteSettingGroupInfo
import com.brabefen.luna.windowactuators.model.WAHubProvisionData
import com.brabefen.luna.wifi.setup.push.impl.ap.PublicKeyData
import com.brabefen.luna.windowactuators.model.WAHubRegistrationData
import com.brabefen.luna.windowactuators.model.WAOperationResult
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.brabefen.luna.windowactuators.model.WindowActuatorLockResponse
import com.brabefen.luna.windowactuators.model.WindowActuatorSystemResponse
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorAccountSettings
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.brabefen.luna.windowactuators.model.request.WAHubRegistrationRequest
import com.brabefen.luna.windowactuators.model.request.WAOperationRequest
import com.brabefen.luna.windowactuators.model.setup.RegistrableDevicesInfo
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.alarms.data.dto.ActionRequestDto
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmHubTestModeDto
import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.CreateAlarmHubRequest
import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.alarms.data.dto.FirmwareUpdateResponse as AlarmFirmwareUpdateResponse
import com.brabefen.luna.alarms.data.dto.HouseStateDto
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationRequest
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationResponse
import com.brabefen.luna.alarms.data.dto.IntegrationRequest
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.data.dto.RandomCredentialResponse
import com.brabefen.luna.alarms.data.dto.SessionKeyRequest
import com.brabefen.luna.alarms.data.dto.SessionKeyResponse
import com.brabefen.luna.alarms.data.dto.TestAlarmDeviceRequest
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.AlarmKeypadDto
import com.brabefen.luna.alarms.data.dto.devices.BreakInSensorDto
import com.brabefen.luna.alarms.data.dto.devices.ButtonDto
import com.brabefen.luna.alarms.data.dto.devices.DoorContactDto
import com.brabefen.luna.alarms.data.dto.devices.KeyFobDto
import com.brabefen.luna.alarms.data.dto.devices.PirAlarmDeviceDto
import com.brabefen.luna.alarms.data.dto.devices.SirenDto
import com.brabefen.luna.alarms.data.dto.devices.SmokeSensorDto
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toAlarmKeypad
import com.brabefen.luna.alarms.data.mapper.toBreakInSensor
import com.brabefen.luna.alarms.data.mapper.toButton
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.data.mapper.toKeyFob
import com.brabefen.luna.alarms.data.mapper.toPirAlarmDevice
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.data.mapper.toSiren
import com.brabefen.luna.alarms.data.mapper.toSmokeSensor
import com.brabefen.luna.alarms.data.mapper.toUserHouse
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserRequest
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserResponse
import com.brabefen.luna.ui.settings.accessManagement.model.InviteUserToResourcesRequest
import com.brabefen.luna.main.house.favorite.model.HouseDevicesResponse
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.response.deviceCapabilities.DeviceCapabilitiesResponse
import com.brabefen.luna.model.deviceResourceModel.DeterminationModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.house.HouseDevicesRequest
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.cameras.settings.dto.CameraFirmware
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto.NotificationDto
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.credential.CreateUserSlotResponse
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.GetExternalPinRequestBody
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalAssociatedPinResponse
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.settings.keypad.model.KeypadResetCode
import com.brabefen.luna.settings.keypad.model.KeypadSettings
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialListResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.UpdateCredentialRequest
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.model.lock.firmware.FirmwareUpdateResponse
import com.brabefen.luna.model.remoteDevice.RemoteDeviceType
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.model.settings.user.LockNotificationType
import com.brabefen.luna.model.userAccess.RuleIdResponse
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.model.AddUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.UpdateUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.UserAccessResponse
import kotlinx.coroutines.CancellationException
import com.brabefen.luna.model.bridge.RemoteLockStatus
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The coroutine-style calls of the app's cloud API: each answers an [ApiResponse].
 */
@Singleton
class BrabeFenAPIClientWrapper @Inject constructor(private val api: BrabeFenAPI) {

    /**
     * Kept as the raw ApiResponse, so a caller can tell an empty answer from an error; toAuResult
     * would turn both into one Failure.
     */
    suspend fun getMyApps(): ApiResponse<List<BrabeFenAPIClient.MyAppsResponse>> = wrap { api.getMyApps() }

    suspend fun getBrabeFenAccessPartnerTags(): ApiResponse<List<com.brabefen.luna.model.brabeFenAccess.PartnerTag>> =
        wrap { api.getBrabeFenAccessPartnerTags() }

    /**
     * The partners and the partner tags above are both returned as ApiResponse, unparsed beyond
     * their list types.
     */
    suspend fun getBrabeFenAccessPartners(): ApiResponse<List<com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner>> =
        wrap { api.getBrabeFenAccessPartners() }

    /**
     * partnerId names the partner whose OAuth data is asked for; the answer is passed on without
     * being read.
     */
    suspend fun getPartnerOAuthUrl(partnerId: String): ApiResponse<com.brabefen.luna.model.brabeFenAccess.PartnersOAuthData> =
        wrap { api.getPartnerOAuthUrl(partnerId) }

    suspend fun getBrabeFenAccessPartnerAuthToken(tokenName: String): ApiResponse<com.brabefen.luna.model.brabeFenAccess.Token> =
        wrap { api.getBrabeFenAccessPartnerAuthToken(tokenName) }

    /**
     * Goes through toAuResult, so an empty answer is a Failure here, although linkToAlexa below
     * counts an empty answer as a success.
     */
    suspend fun getAlexaLinkedStatus(): AuResult<com.brabefen.luna.model.brabeFenAccess.AlexaData> =
        wrap { api.getAlexaLinkedStatus() }.toAuResult()

    /**
     * The body carries the code with linked set to true. The answer body is never read, so both a
     * success and an empty answer give Success(Unit), and only an ApiErrorResponse fails.
     */
    suspend fun linkToAlexa(code: String): AuResult<Unit> =
        when (val answer = wrap { api.linkToAlexa(JsonObject().apply { addProperty("code", code); addProperty("linked", true) }) }) {
            is ApiErrorResponse -> AuResult.Failure(answer.error)
            else -> AuResult.Success(Unit)
        }

    /**
     * The AlexaData returned is built locally with linked = false and is not read from the server.
     * It is the same for every answer that is not an ApiErrorResponse, empty or not.
     */
    suspend fun unlinkAlexa(): AuResult<com.brabefen.luna.model.brabeFenAccess.AlexaData> =
        when (val answer = wrap { api.unlinkAlexa() }) {
            is ApiErrorResponse -> AuResult.Failure(answer.error)
            else -> AuResult.Success(com.brabefen.luna.model.brabeFenAccess.AlexaData(linked = false))
        }

    /**
     * As with linkToAlexa, an answer that is not an ApiErrorResponse counts as disconnected and
     * its body is ignored.
     */
    suspend fun disconnectGoogleHome(): AuResult<Unit> =
        when (val answer = wrap { api.disconnectGoogleHome() }) {
            is ApiErrorResponse -> AuResult.Failure(answer.error)
            else -> AuResult.Success(Unit)
        }

    /** The signed-in user, as the server knows it now. */
    suspend fun getCurrentUserInfo(): User = User(api.getCurrentUser().await())

    /**
     * Left as an ApiResponse, so the caller handles the empty and the error cases itself.
     */
    suspend fun getUserInfo(userId: String): ApiResponse<User.UserInfo> = wrap { api.getUserInfo(userId) }

    /**
     * An empty answer turns into a Failure with an IllegalStateException, not into a missing
     * bridge.
     */
    suspend fun getBridgeInfo(bridgeId: String): AuResult<Bridge> = wrap { api.getBridge(bridgeId) }.toAuResult()

    /**
     * The lock's scheduled lock and unlock actions, as a list parsed by the API's converter.
     */
    suspend fun getScheduledActions(lockId: String): AuResult<List<ScheduledLockUnLockAction>> =
        wrap { api.getScheduledActions(lockId) }.toAuResult()

    /**
     * lockId is the path and request the body; the answer is the new action as the server stored
     * it.
     */
    suspend fun addScheduledAction(
        lockId: String,
        request: com.brabefen.luna.ui.settings.scheduledLockUnLock.model.AddScheduledLockActionRequest,
    ): AuResult<ScheduledLockUnLockAction> = wrap { api.addScheduledAction(lockId, request) }.toAuResult()

    /**
     * Confirming uses the schedule's own id, not the lock's.
     */
    suspend fun confirmScheduledAction(
        scheduleId: String,
        request: com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UpdateScheduledActionRequest,
    ): AuResult<ScheduledLockUnLockAction> = wrap { api.confirmScheduledAction(scheduleId, request) }.toAuResult()

    /**
     * An empty answer counts as a Failure, even when the server deleted the action.
     */
    suspend fun deleteScheduledAction(scheduleId: String): AuResult<SuccessResponse> =
        wrap { api.deleteScheduledAction(scheduleId) }.toAuResult()

    /** The scheduled actions of the house's cameras and alarms. */
    suspend fun getHouseScheduledActions(houseId: String): AuResult<List<com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledAlarmCameraActionResponse>> =
        wrap { api.getHouseScheduledActions(houseId) }.toAuResult()

    /**
     * The house id in the path comes from the request itself, so request.houseID has to be set
     * before this call.
     */
    suspend fun createScheduledAction(
        request: com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest,
    ): AuResult<com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionCreatedResponse> =
        wrap { api.createScheduledAction(request.houseID, request) }.toAuResult()

    /**
     * The answer is passed on as raw JSON, and no model is parsed from it.
     */
    suspend fun updateScheduledAction(
        scheduleId: String,
        request: com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest,
    ): AuResult<JsonObject> = wrap { api.updateScheduledAction(scheduleId, request) }.toAuResult()

    /**
     * Read, put and delete of the description all address it by the lock's id alone.
     */
    suspend fun getLockDescription(lockId: String): AuResult<LockDescriptionModel> =
        wrap { api.getLockDescription(lockId) }.toAuResult()

    /**
     * Replaces the description with [description]; getLockDescription reads it back and
     * deleteLockDescription clears it.
     */
    suspend fun putLockDescription(lockId: String, description: LockDescriptionModel): AuResult<SuccessResponse> =
        wrap { api.putLockDescription(lockId, description) }.toAuResult()

    suspend fun deleteLockDescription(lockId: String): AuResult<SuccessResponse> =
        wrap { api.deleteLockDescription(lockId) }.toAuResult()

    /**
     * The cast changes only the static type. Generics are erased at runtime, so the list holds
     * whatever element type the API method itself yields.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getOrchestraAccessRequestsV2(): ApiResponse<List<AccessRequest>> =
        wrap { api.getAccessRequests() } as ApiResponse<List<AccessRequest>>

    /**
     * The same unchecked cast, for a single request by its id.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getOrchestraAccessRequest(accessRequestId: String): ApiResponse<AccessRequest> =
        wrap { api.getAccessRequest(accessRequestId) } as ApiResponse<AccessRequest>

    /** Grants the provider of the request access to [lockId]; throws when the server refuses. */
    suspend fun grantProviderServiceAccessToLock(accessRequestId: String, lockId: String, lockDescription: String?) {
        // command serializes the approval to JSON through Gson. checkAnswered then throws
        // HttpException on a non-2xx answer, and network errors from the call propagate too, since
        // nothing here catches them.
        checkAnswered(api.answerAccessRequest(accessRequestId, command(AccessRequestApproval(lockId, lockDescription))))
    }

    suspend fun denyProviderServiceAccessToLock(accessRequestId: String) {
        // A denial names no lock; it is serialized the same way, and a non-2xx answer throws.
        checkAnswered(api.answerAccessRequest(accessRequestId, command(AccessRequestDenial())))
    }

    suspend fun revokeAccessRequest(accessRequestId: String) {
        // No body is sent; a non-2xx answer throws HttpException.
        checkAnswered(api.revokeAccessRequest(accessRequestId))
    }

    /** The lock as the server knows it; an HTTP error (403: another user's, 404: nobody's) is thrown. */
    suspend fun getLockInfo(lockId: String): AuResult<Lock> = try {
        // Only IOException, such as a dropped connection, becomes a Failure. Every other
        // exception, coroutine cancellation included, reaches the caller unchanged.
        AuResult.Success(Lock(api.getLockJson(lockId)))
    } catch (e: IOException) {
        AuResult.Failure(e)
    }

    /**
     * The lock's JSON unparsed, for callers that read fields that Lock does not hold.
     */
    suspend fun getLockInfoJsonObject(lockId: String): AuResult<JsonObject> = wrap { api.getLockResponse(lockId) }.toAuResult()

    /** Sends [changes] to the lock's record. */
    suspend fun updateLockInfo(lock: Lock, changes: JsonObject): ApiResponse<JsonObject> = wrap { api.putLock(lock.getID(), changes) }

    /**
     * The server answers one JSON object keyed by lock id, and getUserLocks below turns each entry
     * into a Lock with that key as the fallback id.
     */
    suspend fun getUserLocksJson(): AuResult<JsonObject> = wrap { api.getUserLocksJson() }.toAuResult()

    /** Every lock of the user's houses. */
    suspend fun getUserLocks(): AuResult<List<Lock>> = mapSuccess(getUserLocksJson()) { locks ->
        locks.entrySet().map { (id, info) -> BrabeFenAPIClient.lockFrom(info.asJsonObject, id) }
    }

    /** Whether the lock's remote device of [type] has new firmware, chip by chip. */
    suspend fun checkRemoteLockFirmwareUpdate(type: RemoteDeviceType, lockId: String): AuResult<FirmwareUpdateResponse> =
        wrap { api.getRemoteDeviceFirmware(lockId, type.value) }.toAuResult()

    /** Has the lock's remote device of [type] install its new firmware; the outcome for each chip. */
    suspend fun updateRemoteLockFirmware(type: RemoteDeviceType, lockId: String): AuResult<List<ChipStatus>> =
        when (val answer = wrap { api.updateRemoteDeviceFirmware(lockId, type.value) }.toAuResult()) {
            is AuResult.Success -> try {
                // The body text is read in one go and parsed as a JSON array of ChipStatus with
                // the app's network Json settings. A body that does not parse becomes a Failure
                // instead of an exception.
                AuResult.Success(JsonUtil.networkJson.decodeFromString(ListSerializer(ChipStatus.serializer()), answer.value.string()))
            } catch (e: Exception) {
                AuResult.Failure(e)
            }
            is AuResult.Failure -> answer
        }

    /** The user's locks that the module [moduleId] (its serial number or universal device id) fits. */
    suspend fun getModuleCompatibleLocks(moduleId: String): AuResult<List<com.brabefen.luna.ui.setup.barcode2.models.CompatibleLocksModel>> =
        wrap { api.getModuleCompatibleLocks(moduleId) }.toAuResult()

    /** How the lock [lockId] can be put on Wi-Fi. */
    suspend fun getWifiOptions(lockId: String): AuResult<com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel> =
        wrap { api.getWifiOptions(lockId) }.toAuResult()

    /** The cloud configuration of the [vendors] SDKs ("vendor:type") for [platform]. */
    suspend fun getXmConfig(platform: String, vendors: List<String>): AuResult<List<VendorinfosResponse>> =
        wrap { api.getVendorInfos(platform, vendors) }.toAuResult()

    /** A key for the Wi-Fi credentials of the lock's module; [retryToken] (from an earlier key) asks for a new one. */
    suspend fun getXmWifiKey(lockSerialNumber: String, moduleSerialNumber: String, retryToken: String?): AuResult<XmWifiSetupResponse> =
        wrap { api.getXmWifiKey(lockSerialNumber, moduleSerialNumber, retryToken) }.toAuResult()

    /**
     * The RemoteLockStatus pairs the asked lockId with the answer body, as the Rx
     * getRemoteLockStatus does.
     */
    suspend fun getLockStatus(lockId: String): AuResult<RemoteLockStatus> =
        mapSuccess(wrap { api.getLockStatus(lockId) }.toAuResult()) { RemoteLockStatus(lockId, it) }

    /**
     * accessLevel goes in the path, as the lock and user ids do; only fullName travels in the
     * body.
     */
    suspend fun addUserToLock(fullName: String, userId: String, lockId: String, accessLevel: String): ApiResponse<JsonObject> =
        wrap {
            api.addUserToLock(lockId, userId, accessLevel, JsonObject().apply { addProperty("fullName", fullName) })
        }

    /**
     * The answer is raw JSON; an empty answer is a Failure even if the user was removed.
     */
    suspend fun removeUserFromLock(userId: String, lockId: String): AuResult<JsonObject> =
        wrap { api.deleteUserFromLock(lockId, userId) }.toAuResult()

    /**
     * The server's answer is passed on unparsed.
     */
    suspend fun resetLock(lockId: String): AuResult<JsonObject> = wrap { api.resetLock(lockId) }.toAuResult()

    /** Reports an offline key [action] ("loaded", "deleted") on the lock, with the key's slot. */
    suspend fun putDidUpdateOfflineKey(lockId: String, action: String, key: Lock.Key): AuResult<JsonObject> =
        wrap {
            // The action word is a path part, while the body carries the key's slot and the key
            // itself.
            api.putOfflineKey(lockId, action, JsonObject().apply {
                addProperty("slot", key.slot)
                addProperty("key", key.key)
            })
        }.toAuResult()

    /** The house's record (name, image), as the local database keeps it. */
    suspend fun getHouse(houseId: String): AuResult<HouseData> =
        mapSuccess(wrap { api.getHouseResponse(houseId) }.toAuResult()) { HouseData(BrabeFenAPIClient.houseFrom(it)) }

    /**
     * Each house goes through houseFrom, so it carries its locks, cameras, window actuator
     * systems, alarm hubs and users as maps keyed by id. A section missing from the JSON leaves
     * that map as House sets it.
     */
    suspend fun getHouseList(): AuResult<List<House>> =
        mapSuccess(wrap { api.getUserHousesResponse() }.toAuResult()) { it.map(BrabeFenAPIClient::houseFrom) }

    /** The houses with their locks and users (the list the first sync reads). */
    suspend fun getHouseListV2(): AuResult<List<House>> = getHouseList()

    /**
     * The body holds only HouseName, and the server's answer is read as a house JSON by houseFrom.
     */
    suspend fun createHouse(name: String): AuResult<House> =
        mapSuccess(wrap { api.createHouse(JsonObject().apply { addProperty("HouseName", name) }) }.toAuResult()) {
            BrabeFenAPIClient.houseFrom(it)
        }

    /**
     * Only the server's message comes back, not the deleted house.
     */
    suspend fun deleteHouse(houseId: String): AuResult<MessageResponse> = wrap { api.deleteHouse(houseId) }.toAuResult()

    /**
     * All of the house's devices; getHouseFavoriteDevices answers the favourites in the same
     * shape.
     */
    suspend fun getHouseDevices(houseId: String): AuResult<HouseDevicesResponse> = wrap { api.getHouseDevices(houseId) }.toAuResult()

    suspend fun getHouseFavoriteDevices(houseId: String): AuResult<HouseDevicesResponse> =
        wrap { api.getHouseFavoriteDevices(houseId) }.toAuResult()

    /**
     * Sends the favourites as the request lists them and answers raw JSON.
     */
    suspend fun updateHouseFavoriteDevices(houseId: String, body: HouseDevicesRequest): AuResult<JsonObject> =
        wrap { api.updateHouseFavoriteDevices(houseId, body) }.toAuResult()

    /** Removes the house's photo; answers the server's message. */
    suspend fun deleteHousePhoto(houseId: String): AuResult<String> =
        mapSuccess(wrap { api.deleteHousePhoto(houseId) }.toAuResult()) { it.get("message")?.takeUnless { m -> m.isJsonNull }?.asString ?: "" }

    /**
     * Each location comes back as its own raw JSON object.
     */
    suspend fun getLocationsInHouse(houseId: String): AuResult<List<JsonObject>> = wrap { api.getHouseLocations(houseId) }.toAuResult()

    /** [params] as the capabilities endpoint takes them (serialNumber, udID, hhID, deviceType...). */
    suspend fun getDeviceCapabilitiesSuspendedV2(params: Map<String, String?>): AuResult<DeviceCapabilitiesResponse> =
        wrap { api.getDeviceCapabilitiesResponse(params.filterValues { it != null }.mapValues { it.value!! }) }.toAuResult()

    /**
     * Asks without the registration steps.
     */
    suspend fun getDeviceResourcesWithSerialNumber(serialNumber: String): AuResult<DeviceResourcesResponse> =
        getDeviceResources(serialNumber, false)

    /**
     * The four-argument overload below throws when the request fails; here that becomes a Failure.
     */
    suspend fun getDeviceResources(serialNumber: String, withRegistrationSteps: Boolean): AuResult<DeviceResourcesResponse> = try {
        // Only the serial number identifies the device; the universal device id and the host
        // hardware id go as null.
        AuResult.Success(getDeviceResources(null, serialNumber, null, withRegistrationSteps))
    } catch (e: Exception) {
        // Checked first: CancellationException is an Exception, so without this the catch would
        // report a cancelled coroutine as a failed request.
        if (e is CancellationException) throw e
        AuResult.Failure(e)
    }

    /** Throws when the server has no resources for the device. */
    suspend fun getDeviceResources(
        universalDeviceId: String?, serialNumber: String?, hostHardwareId: String?, withRegistrationSteps: Boolean
    ): DeviceResourcesResponse = api.getDeviceResources(universalDeviceId, serialNumber, hostHardwareId, withRegistrationSteps)

    /**
     * deviceIdentifier is the only key; the answer is parsed into SetupResourcesResponse.
     */
    suspend fun getSetupResources(deviceIdentifier: String): AuResult<SetupResourcesResponse> =
        wrap { api.getSetupResources(deviceIdentifier) }.toAuResult()

    /**
     * The setup data the server keeps for the device with this serial number.
     */
    suspend fun getDeviceSetupBySerialNumber(serialNumber: String): AuResult<DeviceSetupResponse> =
        wrap { api.getDeviceSetup(serialNumber) }.toAuResult()

    /**
     * The determination model for the questionnaire with this id.
     */
    suspend fun getDeterminationData(questionnaireId: String): AuResult<DeterminationModel> =
        wrap { api.getDetermination(questionnaireId) }.toAuResult()

    /** Gives the user access to the device as the request says; answers the access the server now records. */
    suspend fun addUserAccessToResource(deviceId: String, userId: String, body: AddUserAccessToResourcesRequest): AuResult<UserAccessResponse> =
        wrap { api.addUserAccess(deviceId, userId, body) }.toAuResult()

    /**
     * The credential id goes to the API before the body, which is not the order of this method's
     * own parameters.
     */
    suspend fun updateUserAccessToResource(
        deviceId: String, userId: String, body: UpdateUserAccessToResourcesRequest, credentialId: String
    ): AuResult<UserAccessResponse> = wrap { api.updateUserAccess(deviceId, userId, credentialId, body) }.toAuResult()

    /**
     * Only a message comes back, so the caller reloads access data itself if it needs it.
     */
    suspend fun deleteUserAccessToResource(deviceId: String, userId: String): AuResult<MessageResponse> =
        wrap { api.deleteUserAccess(deviceId, userId) }.toAuResult()

    /** Sets the user's role on the device to [level]. */
    suspend fun updateUserRoleForDevice(deviceId: String, userId: String, level: UserAccessLevel): AuResult<UserAccessResponse> =
        wrap { api.updateUserAccess(deviceId, userId, null, UpdateUserAccessToResourcesRequest(level.level)) }.toAuResult()

    /** Registers the lock in the house the request names; answers the lock's id. */
    suspend fun addLockToHouse(request: AddLockToHouseRequest): AuResult<AddLockToHouseResponse> =
        wrap { api.addLock(request) }.toAuResult()

    /**
     * The request is copied with houseID replaced, so any house id already in it is overridden.
     * For example, a request built with house "A" and called with houseId "B" registers the lock
     * in "B".
     */
    suspend fun addLockToHouse(houseId: String, request: AddLockToHouseRequest): AuResult<AddLockToHouseResponse> =
        addLockToHouse(request.copy(houseID = houseId))

    /**
     * The notification setting is per lock and per user.
     */
    suspend fun getLockNotifications(lockId: String, userId: String): AuResult<LockNotificationType> =
        wrap { api.getLockNotifications(lockId, userId) }.toAuResult()

    /**
     * Answers the setting as the server stores it after the change.
     */
    suspend fun setLockNotifications(lockId: String, userId: String, type: LockNotificationType): AuResult<LockNotificationType> =
        wrap { api.setLockNotifications(lockId, userId, type) }.toAuResult()

    /** Takes the user [userId] off the access rule [ruleId]. */
    suspend fun removeUserFromRule(ruleId: String?, userId: String): ApiResponse<JsonObject> =
        wrap { api.removeUserFromRule(ruleId.orEmpty(), userId) }

    /** Gives the user access to the lock on [rule]'s schedule (start, length, weekly days) in the rule's time zone. */
    suspend fun createRuleForLockUser(fullName: String, userId: String, lockId: String, rule: Rule): ApiResponse<RuleIdResponse> =
        wrap {
            // The schedule body comes from EntryCodeSchedule(rule).cloudForm(), and fullName is
            // added to that same object before it is sent.
            api.createRuleWithUser(lockId, userId, EntryCodeSchedule(rule).cloudForm().apply { addProperty("fullName", fullName) })
        }

    /**
     * The house id goes first to the API, ahead of the request body.
     */
    suspend fun createLocationInHouse(request: AddHouseLocationRequest, houseId: String): AuResult<JsonObject> =
        wrap { api.addHouseLocation(houseId, request) }.toAuResult()

    /** Sends the credential change [input] describes; answers the user's credentials on the lock by state. */
    suspend fun putCredentialForUser(input: CredentialInput): AuResult<Map<EntryCodeState, List<Credential>>> {
        // A CredentialInput without a userId fails at once, and no request is sent.
        val userId = input.userId ?: return AuResult.Failure(IllegalArgumentException("No user for the credential"))
        val body = JsonObject().apply {
            addProperty("type", input.credentialType.name)
            addProperty("slot", input.credentialSlot)
            addProperty("intention", input.intention)
            addProperty("command", input.command)
            addProperty("pin", input.pin)
            // The schedule is added through Gson only when there is one; otherwise the key is left
            // out of the body.
            input.schedule?.let { add("schedule", GsonSingleton.get().toJsonTree(it)) }
            addProperty("shouldUpdateVerificationState", input.shouldUpdateVerificationState)
            addProperty("hideFromLockActivityLog", input.hideFromLockActivityLog)
        }
        // lockId comes from the input and userId from the check above, both as path parts.
        return wrap { api.putCredential(input.lockId, userId, body) }.toAuResult()
    }

    /** The lock's credentials by state, of [type] only when it is given. */
    suspend fun getLockCredentials(lockId: String, type: CredentialType?): AuResult<Map<EntryCodeState, List<Credential>>> =
        wrap { api.getLockCredentials(lockId, type?.name) }.toAuResult()

    /** A credential-only user named like [user] on the lock, for a credential of [credentialType]. */
    suspend fun createUnverifiedUsersForCredential(
        credentialType: CredentialType, user: User, lockId: String
    ): AuResult<CreateUnverifiedUsersResponse> = wrap {
        // The body names the user, the lock and the credential type by its enum name; the server
        // answers the new user.
        api.createUnverifiedUser(JsonObject().apply {
            addProperty("firstName", user.firstName)
            addProperty("lastName", user.lastName)
            addProperty("lockID", lockId)
            addProperty("credentialType", credentialType.name)
        })
    }.toAuResult()

    /**
     * hideActivityLog travels in the body; the answer stays an ApiResponse for callers that tell
     * an empty answer from an error.
     */
    suspend fun syncRemoteCredentials(lockId: String, hideActivityLog: Boolean): ApiResponse<SyncRequestResult> =
        wrap { api.syncRemoteCredentials(lockId, JsonObject().apply { addProperty("hideActivityLog", hideActivityLog) }) }

    /**
     * The AuResult form of the call above, in which an empty answer becomes a Failure.
     */
    suspend fun syncRemoteCredentialsResult(lockId: String, hideActivityLog: Boolean): AuResult<SyncRequestResult> =
        syncRemoteCredentials(lockId, hideActivityLog).toAuResult()

    /** The owner's policy for the lock (codes hidden, remote access secured). */
    suspend fun getLockPolicyResponseCoroutines(lockId: String): AuResult<LockPolicyResponse> =
        wrap { api.getLockPolicy(lockId) }.toAuResult()

    /**
     * changes holds only the policy fields to change; the answer is the whole policy as it is now.
     */
    suspend fun updateLockPolicy(lockId: String, changes: JsonObject): AuResult<LockPolicyResponse> =
        wrap { api.updateLockPolicy(lockId, changes) }.toAuResult()

    /** Whether the lock's vacation mode is on. */
    suspend fun getVacationMode(lockId: String): AuResult<Boolean> =
        mapSuccess(wrap { api.getVacationMode(lockId) }.toAuResult()) { it.get("enabled")?.takeUnless { e -> e.isJsonNull }?.asBoolean == true }

    /** Turns the lock's vacation mode on or off; answers whether it is on now. */
    suspend fun updateVacationMode(lockId: String, enabled: Boolean): AuResult<Boolean> =
        mapSuccess(wrap { api.updateVacationMode(lockId, JsonObject().apply { addProperty("enabled", enabled) }) }.toAuResult()) {
            // True only when "enabled" is present, not JSON null and true. A missing key or null
            // gives false, while an error or an empty answer stays a Failure.
            it.get("enabled")?.takeUnless { e -> e.isJsonNull }?.asBoolean == true
        }

    /**
     * The commissioning data the server holds for the device with this serial number.
     */
    suspend fun getMatterCommissioningInfo(serialNumber: String): AuResult<MatterCommissioningInfoResponse> =
        wrap { api.getMatterCommissioningInfo(serialNumber) }.toAuResult()

    /**
     * The fabrics the server lists for the device with this serial number.
     */
    suspend fun getMatterFabrics(serialNumber: String): AuResult<List<MatterFabricInfo>> =
        wrap { api.getMatterFabrics(serialNumber) }.toAuResult()

    /** The user's bridges by id. */
    suspend fun getBridges(): AuResult<Map<String, Bridge>> =
        mapSuccess(wrap { api.getBridges() }.toAuResult()) { bridges -> bridges.associateBy { it.id } }

    /**
     * True only when "status" is the string "online". Any other value, a null or a missing key
     * gives false, and an error or an empty answer stays a Failure.
     */
    suspend fun isBridgeOnline(bridgeId: String): AuResult<Boolean> =
        mapSuccess(wrap { api.getBridgeStatus(bridgeId) }.toAuResult()) { it.get("status")?.takeUnless { s -> s.isJsonNull }?.asString == "online" }

    /**
     * The model goes in the body by its enum name, whereas the Rx createBridge takes it as a plain
     * string.
     */
    suspend fun createBridge(mfgBridgeId: String, lockId: String, model: Bridge.Model): AuResult<CreateBridgeResponse> =
        wrap {
            api.createBridge(JsonObject().apply {
                addProperty("mfgBridgeID", mfgBridgeId)
                addProperty("lockID", lockId)
                addProperty("model", model.name)
            })
        }.toAuResult()

    /**
     * Attaches the lock to the bridge; the answer is raw JSON.
     */
    suspend fun addLockToBridge(bridgeId: String, lockId: String): AuResult<JsonObject> = wrap { api.addLockToBridge(bridgeId, lockId) }.toAuResult()

    /**
     * The opposite of addLockToBridge: both name the bridge first and then the lock.
     */
    suspend fun deleteLockFromBridge(bridgeId: String, lockId: String): AuResult<JsonObject> =
        wrap { api.deleteLockFromBridge(bridgeId, lockId) }.toAuResult()

    /**
     * The raw JSON answer is passed on.
     */
    suspend fun disconnectBridge(bridgeId: String): AuResult<JsonObject> = wrap { api.disconnectBridge(bridgeId) }.toAuResult()

    /**
     * Has the lock's bridge carry out [operation]; answers the lock's state as the bridge reports it, or
     * {"error": why} when the bridge or the server could not.
     */
    suspend fun sendRemoteCommandSync(lock: Lock, operation: Bridge.BridgeOperation, keepAlive: Boolean, isSetup: Boolean): JsonObject =
        when (val answer = wrap { api.remoteOperate(lock.getID(), operation.name.lowercase(), keepAlive, isSetup) }.toAuResult()) {
            is AuResult.Success -> answer.value
            is AuResult.Failure -> JsonObject().apply { addProperty("error", answer.error.message ?: answer.error.toString()) }
        }

    /**
     * type and value are passed to the endpoint as they are given.
     */
    suspend fun checkAutoVerificationEmail(type: String, value: String): AuResult<com.brabefen.luna.repository.AutoVerificationEmail> =
        wrap { api.checkAutoVerificationEmail(type, value) }.toAuResult()

    /**
     * The keypad's settings parsed into KeypadSettings.
     */
    suspend fun getKeypadSettings(keypadId: String): AuResult<KeypadSettings> = wrap { api.getKeypadSettings(keypadId) }.toAuResult()

    /**
     * Sends the whole settings object, not only the changed fields, and answers the settings as
     * stored.
     */
    suspend fun updateKeypadSettings(keypadId: String, settings: KeypadSettings): AuResult<KeypadSettings> =
        wrap { api.updateKeypadSettings(keypadId, settings) }.toAuResult()

    /**
     * forceFresh goes to the server with the request.
     */
    suspend fun getKeypadResetCode(keypadId: String, forceFresh: Boolean): AuResult<KeypadResetCode> =
        wrap { api.getKeypadResetCode(keypadId, forceFresh) }.toAuResult()

    /**
     * userId may be null; it is passed on as it is given.
     */
    suspend fun getKeypadExternalPins(keypadId: String, userId: String?): AuResult<List<PandoraExternalAssociatedPinResponse>> =
        wrap { api.getKeypadExternalPins(keypadId, userId) }.toAuResult()

    /**
     * The body describes which external PIN is wanted for the user on the keypad.
     */
    suspend fun getKeypadExternalPin(keypadId: String, userId: String, body: GetExternalPinRequestBody): AuResult<PandoraExternalCredentialResponse> =
        wrap { api.getKeypadExternalPin(keypadId, userId, body) }.toAuResult()

    /**
     * body is sent as raw JSON and the answer is parsed into the credential model.
     */
    suspend fun updateKeypadExternalPin(keypadId: String, userId: String, body: JsonObject): AuResult<PandoraExternalCredentialResponse> =
        wrap { api.updateKeypadExternalPin(keypadId, userId, body) }.toAuResult()

    /** A free slot for a credential of [type] of the user on the lock. */
    suspend fun getCredentialSlotForUser(
        lockId: String, userId: String, credentialType: CredentialType, shouldCreateUserIfNotFound: Boolean? = null
    ): AuResult<CreateUserSlotResponse> = wrap { api.getCredentialSlot(lockId, userId, credentialType.name, shouldCreateUserIfNotFound, null) }.toAuResult()

    /**
     * Uses the same endpoint as getCredentialSlotForUser, but the create flag goes as null and
     * supportMultiCredential is set; there it is the other way round.
     */
    suspend fun checkCredentialSlotForUser(
        lockId: String, userId: String, type: CredentialType, supportMultiCredential: Boolean
    ): AuResult<CreateUserSlotResponse> = wrap { api.getCredentialSlot(lockId, userId, type.name, null, supportMultiCredential) }.toAuResult()

    /**
     * credentialType is a plain string here, not a CredentialType.
     */
    suspend fun getCredentialList(lockId: String, userId: String, credentialType: String): AuResult<CredentialListResponse> =
        wrap { api.getCredentialList(lockId, userId, credentialType) }.toAuResult()

    /** Any 2xx answer, with or without a body, is a success. */
    suspend fun updateCredentialSuspend(lockId: String, otherUserId: String, request: UpdateCredentialRequest): AuResult<Unit> =
        when (val answer = wrap { api.updateCredential(lockId, otherUserId, request) }) {
            is ApiErrorResponse -> AuResult.Failure(answer.error)
            else -> AuResult.Success(Unit)
        }

    //region Doorbells (cameras)
    suspend fun getDoorbell(doorbellId: String): ApiResponse<DoorbellDto> = wrap { api.getDoorbell(doorbellId) }

    /**
     * Only a success body is turned into a Doorbell; an empty answer or an error stays a Failure.
     */
    suspend fun getDoorbellAsAuResult(doorbellId: String): AuResult<Doorbell> =
        mapSuccess(getDoorbell(doorbellId).toAuResult()) { Doorbell(it) }

    /** The user's doorbells. */
    suspend fun getDoorbells(): AuResult<List<DoorbellDto>> = wrap { api.getDoorbells() }.toAuResult()

    /** Registers the doorbell with [serialNumber] in the house; answers its id. */
    suspend fun addDoorbellToHouse(
        serialNumber: String, name: String, houseId: String, locationId: String?, signature: String?, timeZone: String?
    ): ApiResponse<AddDoorbellToHouseResponse> = wrap {
        // HouseID is capitalised in the body while the other keys are not; the nullable
        // locationID, signature and timeZone are added as they are given.
        api.addDoorbell(JsonObject().apply {
            addProperty("serialNumber", serialNumber)
            addProperty("name", name)
            addProperty("HouseID", houseId)
            addProperty("locationID", locationId)
            addProperty("signature", signature)
            addProperty("timeZone", timeZone)
        })
    }

    /**
     * Only fullName travels in the body; the doorbell and user ids are path parts.
     */
    suspend fun addUserToDoorbell(fullName: String, userId: String, doorbellId: String): ApiResponse<JsonObject> =
        wrap { api.addUserToDoorbell(doorbellId, userId, JsonObject().apply { addProperty("fullName", fullName) }) }

    /**
     * force is sent with the delete as it is given, and the answer stays an ApiResponse.
     */
    suspend fun deleteDoorbell(doorbellId: String, force: Boolean): ApiResponse<JsonObject> = wrap { api.deleteDoorbell(doorbellId, force) }

    /**
     * The reboot, wakeup and firmwareupdate calls share one command endpoint; only the command
     * word differs.
     */
    suspend fun rebootDoorbell(doorbellId: String): AuResult<JsonObject> = wrap { api.doorbellCommand(doorbellId, "reboot") }.toAuResult()

    /**
     * The same command endpoint, with "wakeup".
     */
    suspend fun sendTcpWakeUp(doorbellId: String): AuResult<JsonObject> = wrap { api.doorbellCommand(doorbellId, "wakeup") }.toAuResult()

    /**
     * Reports the camera's firmware; startFirmwareUpdate below sends the update command.
     */
    suspend fun checkForFirmwareUpdate(doorbellId: String): ApiResponse<CameraFirmware> = wrap { api.getDoorbellFirmware(doorbellId) }

    /**
     * The command answer is kept as an ApiResponse, not turned into an AuResult.
     */
    suspend fun startFirmwareUpdate(doorbellId: String): ApiResponse<JsonObject> = wrap { api.doorbellCommand(doorbellId, "firmwareupdate") }

    /**
     * Asks for the recorded video of the event [eventId] on this doorbell.
     */
    suspend fun requestDVRVideo(doorbellId: String, eventId: String): AuResult<JsonObject> =
        wrap { api.requestVideo(doorbellId, eventId) }.toAuResult()

    /**
     * Removes the clip of the event; only a message comes back.
     */
    suspend fun deleteVideoClip(doorbellId: String, eventId: String): AuResult<MessageResponse> =
        wrap { api.deleteVideo(doorbellId, eventId) }.toAuResult()

    /**
     * Pairing and unpairing both keep the ApiResponse and name the camera first, then the lock.
     */
    suspend fun pairCameraWithLock(doorbellId: String, lockId: String): ApiResponse<JsonObject> = wrap { api.pairWithLock(doorbellId, lockId) }

    /**
     * The reverse of pairCameraWithLock, with the same argument order.
     */
    suspend fun unpairCameraFromLock(doorbellId: String, lockId: String): ApiResponse<JsonObject> = wrap { api.unpairFromLock(doorbellId, lockId) }

    /**
     * The name and the location updates go to the same endpoint, each with a one-key body.
     */
    suspend fun updateEagleCameraName(doorbellId: String, name: String): AuResult<JsonObject> =
        wrap { api.updateDoorbell(doorbellId, JsonObject().apply { addProperty("name", name) }) }.toAuResult()

    /**
     * Only locationID is sent, so the name is left as it is.
     */
    suspend fun updateEagleCameraLocation(doorbellId: String, locationId: String): AuResult<JsonObject> =
        wrap { api.updateDoorbell(doorbellId, JsonObject().apply { addProperty("locationID", locationId) }) }.toAuResult()

    /** Changes only the settings [partial] names. */
    suspend fun putDoorbellPartialSetting(doorbellId: String, partial: JsonObject): AuResult<Unit> =
        mapSuccess(wrap { api.putDoorbellSettings(doorbellId, partial) }.toAuResult()) { }

    /**
     * The whole settings object is turned into JSON through Gson, unlike
     * putDoorbellPartialSetting, which sends only the keys it is given.
     */
    suspend fun updateEagleDoorbellSettings(doorbellId: String, settings: EagleSettingsDto): AuResult<MessageResponse> =
        wrap { api.putDoorbellSettingsMessage(doorbellId, GsonSingleton.get().toJsonTree(settings).asJsonObject) }.toAuResult()

    /** The signed-in user's own notification settings for the camera. */
    suspend fun updateEagleCameraUserSettings(doorbellId: String, settings: NotificationDto): AuResult<MessageResponse> =
        wrap { api.putDoorbellUserSettings(doorbellId, GsonSingleton.get().toJsonTree(settings).asJsonObject) }.toAuResult()
    //endregion

    //region Window actuator systems
    suspend fun getWaSystems(): AuResult<List<WASystemData>> = wrap { api.getWaSystems() }.toAuResult()

    /**
     * The system's own record, as opposed to its devices below.
     */
    suspend fun getWaSystemInfo(systemId: String): AuResult<WindowActuatorSystemResponse> = wrap { api.getWaSystem(systemId) }.toAuResult()

    /**
     * The devices the server lists for the system.
     */
    suspend fun getWindowActuatorDevices(systemId: String): AuResult<WindowActuatorDevicesResponse> = wrap { api.getWaDevices(systemId) }.toAuResult()

    /** The devices the system's hub found in search mode. */
    suspend fun findWADevice(systemId: String): AuResult<RegistrableDevicesInfo> = wrap { api.findWaDevices(systemId) }.toAuResult()

    /**
     * Provisioning data for the hub with this serial number in the system.
     */
    suspend fun getHubProvisionInfo(systemId: String, serialNumber: String): AuResult<WAHubProvisionData> =
        wrap { api.getWaHubProvision(systemId, serialNumber) }.toAuResult()

    /**
     * The system id goes first to the API, ahead of the registration request.
     */
    suspend fun registerWaHub(request: WAHubRegistrationRequest, systemId: String): AuResult<WAHubRegistrationData> =
        wrap { api.registerWaHub(systemId, request) }.toAuResult()

    /**
     * The request says which devices to operate and how; the answer is the server's result.
     */
    suspend fun operateWADevices(systemId: String, request: WAOperationRequest): AuResult<WAOperationResult> =
        wrap { api.operateWaDevices(systemId, request) }.toAuResult()

    /**
     * The groups of actuators defined in the system.
     */
    suspend fun getWaGroups(systemId: String): AuResult<List<WindowActuatorGroup>> = wrap { api.getWaGroups(systemId) }.toAuResult()

    /**
     * Create and update share waGroupBody, so both send the name and the full list of actuators.
     */
    suspend fun createWaGroup(systemId: String, groupName: String, actuatorIds: List<String>): AuResult<WindowActuatorGroup> =
        wrap { api.createWaGroup(systemId, waGroupBody(groupName, actuatorIds)) }.toAuResult()

    /**
     * The group's whole member list is replaced by actuatorIds, since the body carries all of
     * them.
     */
    suspend fun updateWaGroup(systemId: String, groupId: String, groupName: String, actuatorIds: List<String>): AuResult<WindowActuatorGroup> =
        wrap { api.updateWaGroup(systemId, groupId, waGroupBody(groupName, actuatorIds)) }.toAuResult()

    /**
     * The actuator ids go as a JSON array of strings in the given order; an empty list sends an
     * empty array.
     */
    private fun waGroupBody(groupName: String, actuatorIds: List<String>) = JsonObject().apply {
        addProperty("groupName", groupName)
        add("actuatorIDs", com.google.gson.JsonArray().apply { actuatorIds.forEach { add(it) } })
    }

    /**
     * The remote's groups, which linkWaRemoteGroup maps onto the system's groups.
     */
    suspend fun getWaRemoteGroups(systemId: String, remoteId: String): AuResult<List<RemoteSettingGroupInfo>> =
        wrap { api.getWaRemoteGroups(systemId, remoteId) }.toAuResult()

    /**
     * Links the remote's group to the system group [groupId], which is sent in the body.
     */
    suspend fun linkWaRemoteGroup(systemId: String, remoteId: String, remoteGroupId: String, groupId: String): AuResult<JsonObject> =
        wrap { api.linkWaRemoteGroup(systemId, remoteId, remoteGroupId, JsonObject().apply { addProperty("groupID", groupId) }) }.toAuResult()

    /**
     * Removes that link; no body is sent.
     */
    suspend fun unlinkWaRemoteGroup(systemId: String, remoteId: String, remoteGroupId: String): AuResult<JsonObject> =
        wrap { api.unlinkWaRemoteGroup(systemId, remoteId, remoteGroupId) }.toAuResult()

    /** The locks connected to the system. */
    suspend fun getWaLocks(systemId: String): AuResult<List<WindowActuatorLockResponse>> = wrap { api.getWaLocks(systemId) }.toAuResult()

    /**
     * The account settings of the window actuator system.
     */
    suspend fun getWaAccountSettings(systemId: String): AuResult<WindowActuatorAccountSettings> =
        wrap { api.getWaAccountSettings(systemId) }.toAuResult()

    /**
     * One group, by its id within the system.
     */
    suspend fun getWaGroup(systemId: String, groupId: String): AuResult<WindowActuatorGroup> =
        wrap { api.getWaGroup(systemId, groupId) }.toAuResult()

    /**
     * The settings of one actuator in the system.
     */
    suspend fun getWaActuatorSettings(systemId: String, actuatorId: String): AuResult<WindowActuatorActuatorSettings> =
        wrap { api.getWaActuatorSettings(systemId, actuatorId) }.toAuResult()

    /**
     * The settings of one remote in the system.
     */
    suspend fun getWaRemoteSettings(systemId: String, remoteId: String): AuResult<WindowActuatorRemoteSettings> =
        wrap { api.getWaRemoteSettings(systemId, remoteId) }.toAuResult()

    /**
     * The system's firmware update status; startWaOta answers the same type.
     */
    suspend fun getWaOtaStatus(systemId: String): AuResult<OtaStatus> = wrap { api.getWaOtaStatus(systemId) }.toAuResult()

    /**
     * The settings of one hub in the system.
     */
    suspend fun getWaHubSettings(systemId: String, hubId: String): AuResult<WindowActuatorHubSettings> =
        wrap { api.getWaHubSettings(systemId, hubId) }.toAuResult()

    /**
     * kind is a path part naming the sort of device, and body is sent as it is given.
     */
    suspend fun updateWaDevice(systemId: String, kind: String, deviceId: String, body: JsonObject): AuResult<JsonObject> =
        wrap { api.updateWaDevice(systemId, kind, deviceId, body) }.toAuResult()

    /**
     * Notification settings are per system, user and device.
     */
    suspend fun getWaNotifications(systemId: String, userId: String, deviceId: String): AuResult<JsonObject> =
        wrap { api.getWaNotifications(systemId, userId, deviceId) }.toAuResult()

    /**
     * body is sent as it is given; the answer is raw JSON.
     */
    suspend fun setWaNotifications(systemId: String, userId: String, deviceId: String, body: JsonObject): AuResult<JsonObject> =
        wrap { api.setWaNotifications(systemId, userId, deviceId, body) }.toAuResult()

    /**
     * forceUpdate goes in the body, and the answer is the update status after the start.
     */
    suspend fun startWaOta(systemId: String, forceUpdate: Boolean): AuResult<OtaStatus> =
        wrap { api.startWaOta(systemId, JsonObject().apply { addProperty("forceUpdate", forceUpdate) }) }.toAuResult()

    /**
     * Connecting and disconnecting both name the lock by its serial number, not its id.
     */
    suspend fun connectLockToSystem(systemId: String, lockSerialNumber: String): AuResult<SuccessResponse> =
        wrap { api.connectLockToWaSystem(systemId, lockSerialNumber) }.toAuResult()

    /**
     * Mirrors connectLockToSystem with the same arguments.
     */
    suspend fun disconnectLockToSystem(systemId: String, lockSerialNumber: String): AuResult<SuccessResponse> =
        wrap { api.disconnectLockFromWaSystem(systemId, lockSerialNumber) }.toAuResult()

    /** Gives the user access to the system as [userType], on [rule]'s schedule when there is one (else always). */
    suspend fun inviteUserToWindowSystem(systemId: String, rule: Rule?, fullName: String, userId: String, userType: String): AuResult<Unit> =
        mapSuccess(wrap {
            // The schedule body comes from EntryCodeSchedule(rule).cloudForm() even when rule is
            // null; fullName and userType are added to that same object.
            api.addUserToWaSystem(systemId, userId, EntryCodeSchedule(rule).cloudForm().apply {
                addProperty("fullName", fullName)
                addProperty("userType", userType)
            })
        }.toAuResult()) { }

    /** The signed-in user's token for the subscription pages. */
    suspend fun getSubscriptionAuthToken(): AuResult<String> =
        mapSuccess(wrap { api.getSubscriptionAuthToken() }.toAuResult()) { it.get("token").asString }

    /** Whether a subscription can be offered to the user, or for the device with [serialNumber]. */
    suspend fun getSubscriptionsAvailability(serialNumber: String? = null): AuResult<com.brabefen.luna.ui.premium.SubscriptionsAvailability> =
        wrap { api.getSubscriptionsAvailability(serialNumber) }.toAuResult()

    /**
     * Kept as an ApiResponse; getBridgePublicKeyResult below gives the AuResult form.
     */
    suspend fun getBridgePublicKey(serialNumber: String): ApiResponse<PublicKeyData> = wrap { api.getDevicePublicKey(serialNumber) }

    /**
     * The AuResult form, in which an empty answer becomes a Failure.
     */
    suspend fun getBridgePublicKeyResult(serialNumber: String): AuResult<PublicKeyData> = getBridgePublicKey(serialNumber).toAuResult()

    /**
     * The answer body is dropped, and only success or failure is kept.
     */
    suspend fun deleteUserInWindowSystem(systemId: String, userId: String): AuResult<Unit> =
        mapSuccess(wrap { api.deleteUserFromWaSystem(systemId, userId) }.toAuResult()) { }
    //endregion

    /** Sends the zipped logs [zip] to the remote logger. */
    suspend fun uploadLogs(zip: File): AuResult<JsonObject> = wrap {
        // The whole file is read into memory and Base64-encoded without line breaks, so the text
        // is about four thirds of its size; a 3,000,000-byte zip becomes 4,000,000 characters.
        api.uploadLogs(JsonObject().apply {
            addProperty("fileName", zip.name)
            addProperty("content", Base64.encodeToString(zip.readBytes(), Base64.NO_WRAP))
        })
    }.toAuResult()

    //region Alarm systems
    suspend fun getUserAlarms(): AuResult<List<AlarmHub>> =
        mapSuccess(wrap { api.getUserAlarms() }.toAuResult()) { hubs -> hubs.map { it.toAlarmHub() } }

    /**
     * The hub the server created, mapped through toAlarmHub.
     */
    suspend fun createAlarmHub(request: CreateAlarmHubRequest): AuResult<AlarmHub> =
        mapSuccess(wrap { api.createAlarmHub(request) }.toAuResult()) { it.toAlarmHub() }

    /**
     * forceFresh goes to the server; the hub is mapped as in getUserAlarms.
     */
    suspend fun getAlarmHubDetails(alarmId: String, forceFresh: Boolean): AuResult<AlarmHub> =
        mapSuccess(wrap { api.getAlarmHub(alarmId, forceFresh) }.toAuResult()) { it.toAlarmHub() }

    /** Changes only the hub's settings that [updatedProperties] names; answers the hub as it is now. */
    suspend fun updateAlarmHub(alarmHub: AlarmHub, updatedProperties: JsonObject): AuResult<AlarmDevice> =
        mapSuccess(wrap { api.updateAlarmHub(alarmHub.ID, updatedProperties) }.toAuResult()) { it.toAlarmHub() }

    /**
     * Only a message comes back for the deleted hub.
     */
    suspend fun deleteAlarmHub(alarmId: String): AuResult<MessageResponse> = wrap { api.deleteAlarmHub(alarmId) }.toAuResult()

    /**
     * data describes the action; only the server's message comes back.
     */
    suspend fun activateAlarm(alarmId: String, data: ActionRequestDto): AuResult<MessageResponse> =
        wrap { api.alarmAction(alarmId, data) }.toAuResult()

    /**
     * The arm state travels as its enum name in the path, and body carries the rest.
     */
    suspend fun updateAlarmArmState(alarmId: String, state: ArmStateRequest, body: UpdateAlarmStateRequest): AuResult<ArmStateResponse> =
        wrap { api.updateAlarmArmState(alarmId, state.name, body) }.toAuResult()

    /**
     * The body is AlarmHubTestModeDto(enabled); the result type allows a null value.
     */
    suspend fun setAlarmHubTestMode(alarmId: String, enabled: Boolean): AuResult<AlarmHubTestModeDto?> =
        wrap { api.setAlarmHubTestMode(alarmId, AlarmHubTestModeDto(enabled)) }.toAuResult()

    /**
     * Checks for hub firmware, and triggerFirmwareUpdate starts the install.
     */
    suspend fun checkFirmwareUpdate(alarmId: String): AuResult<AlarmFirmwareUpdateResponse> = wrap { api.getAlarmFirmware(alarmId) }.toAuResult()

    /**
     * Only a message comes back, not the update's progress.
     */
    suspend fun triggerFirmwareUpdate(alarmId: String): AuResult<MessageResponse> = wrap { api.updateAlarmFirmware(alarmId) }.toAuResult()

    /**
     * The hub's network information as the server reports it.
     */
    suspend fun getAlarmNetworkInformation(alarmId: String): AuResult<NetworkInformationResponse> =
        wrap { api.getAlarmNetworkInformation(alarmId) }.toAuResult()

    /**
     * The banner messages the server holds for this alarm.
     */
    suspend fun getDynamicBannerMessages(alarmId: String): AuResult<DynamicBannerMessages> = wrap { api.getAlarmBanners(alarmId) }.toAuResult()

    /**
     * A random credential for the user on this alarm.
     */
    suspend fun getRandomCredentialByAlarmId(alarmId: String, userId: String): AuResult<RandomCredentialResponse> =
        wrap { api.getRandomAlarmCredential(alarmId, userId) }.toAuResult()

    /**
     * Each area DTO is mapped with toSecurityArea.
     */
    suspend fun getAlarmHubSecurityAreas(alarmId: String): AuResult<List<SecurityArea>> =
        mapSuccess(wrap { api.getAlarmAreas(alarmId) }.toAuResult()) { areas -> areas.map { it.toSecurityArea() } }

    /**
     * The new area, mapped the same way.
     */
    suspend fun addAlarmSecurityArea(alarmId: String, request: AddAlarmSecurityAreaRequest): AuResult<SecurityArea> =
        mapSuccess(wrap { api.addAlarmArea(alarmId, request) }.toAuResult()) { it.toSecurityArea() }

    /**
     * One area by its id in the alarm.
     */
    suspend fun getAlarmSecurityArea(alarmId: String, areaId: String): AuResult<SecurityArea> =
        mapSuccess(wrap { api.getAlarmArea(alarmId, areaId) }.toAuResult()) { it.toSecurityArea() }

    /**
     * updatedProperties holds only the fields to change; the answer is the whole area.
     */
    suspend fun updateAlarmSecurityArea(alarmId: String, areaId: String, updatedProperties: JsonObject): AuResult<SecurityArea> =
        mapSuccess(wrap { api.updateAlarmArea(alarmId, areaId, updatedProperties) }.toAuResult()) { it.toSecurityArea() }

    /**
     * Only a message comes back for the removed area.
     */
    suspend fun deleteAlarmSecurityArea(alarmId: String, areaId: String): AuResult<MessageResponse> =
        wrap { api.deleteAlarmArea(alarmId, areaId) }.toAuResult()

    /**
     * Each device goes through alarmDeviceFrom, and a single device of an unlisted type makes the
     * whole call throw instead of giving a Failure.
     */
    suspend fun getAllAlarmDevices(alarmId: String): AuResult<List<AlarmDevice>> =
        mapSuccess(wrap { api.getAlarmDevices(alarmId) }.toAuResult()) { devices -> devices.map(::alarmDeviceFrom) }

    /**
     * The answered device is read by alarmDeviceFrom, with the same throwing edge case.
     */
    suspend fun addDeviceToAlarm(data: AddDeviceToAlarmRequest, alarmId: String): AuResult<AlarmDevice> =
        mapSuccess(wrap { api.addAlarmDevice(alarmId, data) }.toAuResult(), ::alarmDeviceFrom)

    /**
     * forceFresh goes to the server with the request.
     */
    suspend fun getAlarmDeviceDetails(alarmId: String, deviceId: String, forceFresh: Boolean): AuResult<AlarmDevice> =
        mapSuccess(wrap { api.getAlarmDevice(alarmId, deviceId, forceFresh) }.toAuResult(), ::alarmDeviceFrom)

    /**
     * updatedProperties holds only the fields to change.
     */
    suspend fun updateAlarmDevice(alarmId: String, deviceId: String, updatedProperties: JsonObject): AuResult<AlarmDevice> =
        mapSuccess(wrap { api.updateAlarmDevice(alarmId, deviceId, updatedProperties) }.toAuResult(), ::alarmDeviceFrom)

    /**
     * Takes the alarm id and the device id from the device itself.
     */
    suspend fun updateAlarmDevice(device: AlarmDevice, updatedProperties: JsonObject): AuResult<AlarmDevice> =
        updateAlarmDevice(device.alarmId, device.getID(), updatedProperties)

    /**
     * The alarm id and device id both come from the device.
     */
    suspend fun deleteAlarmDevice(device: AlarmDevice): AuResult<MessageResponse> =
        wrap { api.deleteAlarmDevice(device.alarmId, device.getID()) }.toAuResult()

    /**
     * The request says how to test the device; only a message comes back.
     */
    suspend fun testAlarmDevice(data: TestAlarmDeviceRequest, alarmId: String, deviceId: String): AuResult<MessageResponse> =
        wrap { api.testAlarmDevice(alarmId, deviceId, data) }.toAuResult()

    /**
     * Addressed by the device's serial number, not by an alarm id.
     */
    suspend fun initiateBLECommunication(data: InitiateBLECommunicationRequest, serialNumber: String): AuResult<InitiateBLECommunicationResponse> =
        wrap { api.initiateAlarmBle(serialNumber, data) }.toAuResult()

    /**
     * Sends [deviceBleResponse] for the device with this serial number and answers the session key
     * data.
     */
    suspend fun getSessionKey(deviceBleResponse: SessionKeyRequest, serialNumber: String): AuResult<SessionKeyResponse> =
        wrap { api.getAlarmSessionKey(serialNumber, deviceBleResponse) }.toAuResult()

    /**
     * Read through the alarm mapper toUserHouse, not through houseFrom.
     */
    suspend fun getHouseInfo(houseId: String): AuResult<UserHouse> =
        mapSuccess(wrap { api.getHouseInfo(houseId) }.toAuResult()) { it.toUserHouse() }

    /**
     * The result type allows a null state.
     */
    suspend fun getHouseState(houseId: String): AuResult<HouseStateDto?> = wrap { api.getHouseState(houseId) }.toAuResult()

    /**
     * The house's integrations, parsed as a list.
     */
    suspend fun getIntegrations(houseId: String): AuResult<List<IntegrationsDto>> = wrap { api.getIntegrations(houseId) }.toAuResult()

    /**
     * Creating answers the new integration, while updating answers only a message.
     */
    suspend fun createIntegration(houseId: String, integrationRequest: IntegrationRequest): AuResult<IntegrationsDto> =
        wrap { api.createIntegration(houseId, integrationRequest) }.toAuResult()

    /**
     * The integration's id is a path part, and the request is the body.
     */
    suspend fun updateIntegration(houseId: String, integrationId: String, integrationRequest: IntegrationRequest): AuResult<MessageResponse> =
        wrap { api.updateIntegration(houseId, integrationId, integrationRequest) }.toAuResult()

    /** The server's status code when it removed the integration. */
    suspend fun deleteIntegration(houseId: String, integrationId: String): AuResult<Int> = try {
        // Called without wrap so the status code can be read; a 2xx answer gives that code, for
        // example 204 for a success with no body.
        val response = api.deleteIntegration(houseId, integrationId)
        // A non-2xx answer becomes a Failure holding an HttpException built from the response.
        if (response.isSuccessful) AuResult.Success(response.code()) else AuResult.Failure(HttpException(response))
    } catch (e: CancellationException) {
        // Rethrown before the general catch, so a cancelled coroutine is not reported as a failed
        // delete.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as a network error, becomes a Failure.
        AuResult.Failure(e)
    }

    /**
     * The server answers the unverified user it added.
     */
    suspend fun addUnverifiedUser(request: AddUnverifiedUserRequest): AuResult<AddUnverifiedUserResponse> =
        wrap { api.addUnverifiedUser(request) }.toAuResult()

    /**
     * The request names the user and resources; only a message comes back.
     */
    suspend fun inviteUserToAResource(request: InviteUserToResourcesRequest): AuResult<MessageResponse> =
        wrap { api.inviteUserToResource(request) }.toAuResult()

    /**
     * The user's credentials on this alarm.
     */
    suspend fun getAlarmUserCredentials(alarmId: String, userId: String): AuResult<CredentialsResponse> =
        wrap { api.getAlarmUserCredentials(alarmId, userId) }.toAuResult()

    /**
     * request is the raw credential JSON; the answer is the user's credentials.
     */
    suspend fun addAlarmUserCredentials(request: JsonObject, alarmId: String): AuResult<CredentialsResponse> =
        wrap { api.addAlarmUserCredentials(alarmId, request) }.toAuResult()

    /**
     * The credential is addressed by its id, and request holds the changes.
     */
    suspend fun updateAlarmUserCredentials(request: JsonObject, alarmId: String, credentialId: String): AuResult<CredentialsResponse> =
        wrap { api.updateAlarmUserCredentials(alarmId, credentialId, request) }.toAuResult()

    /**
     * credentialType is passed with the delete as it is given.
     */
    suspend fun deleteAlarmUserCredentials(alarmId: String, credentialId: String, credentialType: String): AuResult<MessageResponse> =
        wrap { api.deleteAlarmUserCredentials(alarmId, credentialId, credentialType) }.toAuResult()


    /** A device of an alarm system from its JSON, read as the kind its "type" names. */
    private fun alarmDeviceFrom(json: JsonObject): AlarmDevice {
        // One Gson instance for every branch below.
        val gson = GsonSingleton.get()
        // The JSON has to carry a "type" string; without that key, get returns null and reading it
        // throws before any mapping.
        return when (val type = AAEDeviceType.fromString(json.get("type").asString)) {
            // Each branch parses the same JSON into its own DTO and maps that into the matching
            // AlarmDevice.
            AAEDeviceType.ALARM_HUB -> gson.fromJson(json, AlarmHubDto::class.java).toAlarmHub()
            AAEDeviceType.ALARM_KEYPAD -> gson.fromJson(json, AlarmKeypadDto::class.java).toAlarmKeypad()
            AAEDeviceType.KEYFOB -> gson.fromJson(json, KeyFobDto::class.java).toKeyFob()
            AAEDeviceType.BUTTON -> gson.fromJson(json, ButtonDto::class.java).toButton()
            // Internal and external sirens share one DTO and mapper; the contacts and the PIR
            // sensors below pair up the same way.
            AAEDeviceType.INTERNAL_SIREN, AAEDeviceType.EXTERNAL_SIREN -> gson.fromJson(json, SirenDto::class.java).toSiren()
            AAEDeviceType.INDOOR_CONTACT, AAEDeviceType.OUTDOOR_CONTACT -> gson.fromJson(json, DoorContactDto::class.java).toDoorContact()
            AAEDeviceType.ALARM_PIR_INDOOR, AAEDeviceType.ALARM_PIR_OUTDOOR -> gson.fromJson(json, PirAlarmDeviceDto::class.java).toPirAlarmDevice()
            AAEDeviceType.SMOKE_SENSOR -> gson.fromJson(json, SmokeSensorDto::class.java).toSmokeSensor()
            // Types not listed fall to the else branch, which throws IllegalArgumentException out
            // through the caller, since mapSuccess catches nothing.
            AAEDeviceType.BREAK_IN_SENSOR -> gson.fromJson(json, BreakInSensorDto::class.java).toBreakInSensor()
            else -> throw IllegalArgumentException("Not a device of an alarm system: $type")
        }
    }
    //endregion

    private inline fun <T, R> mapSuccess(result: AuResult<T>, transform: (T) -> R): AuResult<R> = when (result) {
        is AuResult.Success -> AuResult.Success(transform(result.value))
        is AuResult.Failure -> AuResult.Failure(result.error)
    }

    /** The command's JSON, from its own class's fields. */
    private fun command(command: AccessRequestCommand): JsonObject = GsonSingleton.get().toJsonTree(command).asJsonObject

    /**
     * Takes any Retrofit Response; its body is never read.
     */
    private fun checkAnswered(response: Response<*>) {
        // isSuccessful means a 2xx code. Anything else, for example 403 or 404, throws
        // HttpException carrying the response.
        if (!response.isSuccessful) throw HttpException(response)
    }

    /** A body is a success; an empty answer or an error is a failure. */
    private fun <T> ApiResponse<T>.toAuResult(): AuResult<T> = when (this) {
        is ApiSuccessResponse -> AuResult.Success(body)
        is ApiEmptyResponse -> AuResult.Failure(IllegalStateException("Empty response"))
        is ApiErrorResponse -> AuResult.Failure(error)
    }

    /** The server's answer to a new bridge: its id. */
    class CreateBridgeResponse(
        @SerializedName("bridgeID") val bridgeID: String
    )

    /** The server's answer to adding a lock to a house. */
    class AddLockToHouseResponse(
        @SerializedName("LockID") val lockID: String?
    )

    /** The server's answer to adding a doorbell to a house. */
    class AddDoorbellToHouseResponse(
        @SerializedName("doorbellID") val doorbellId: String
    )
}
