package com.brabefen.luna.network.http

import com.brabefen.luna.ui.settings.matter.model.MatterCommissioningInfoResponse
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse
import com.brabefen.luna.ui.settings.matter.model.MatterFabricInfo
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.xmWifiSetup.VendorinfosResponse
import com.brabefen.luna.model.xmWifiSetup.XmWifiSetupResponse
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.dot.model.DotData
import com.brabefen.luna.model.subscription.AliPayParams
import com.brabefen.luna.model.subscription.CancelOrderRequest
import com.brabefen.luna.model.subscription.LatestInventoryResponse
import com.brabefen.luna.model.subscription.OperationResponse
import com.brabefen.luna.model.subscription.PaymentRequest
import com.brabefen.luna.model.subscription.SubscriptionCreateOrderRequest
import com.brabefen.luna.model.subscription.SubscriptionCreateOrderResponse
import com.brabefen.luna.model.subscription.SubscriptionReservationsRequest
import com.brabefen.luna.model.subscription.SubscriptionConfig
import com.brabefen.luna.model.subscription.SubscriptionStatus
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.model.subscription.TradeInfoByTradeNoRequest
import com.brabefen.luna.model.subscription.TradeInfoRequest
import com.brabefen.luna.model.subscription.WechatPayParams
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestImpl
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.data.dto.ActionRequestDto
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmHubTestModeDto
import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.CreateAlarmHubRequest
import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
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
import com.brabefen.luna.alarms.data.dto.UserHouseInfoDto
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.SecurityAreaDto
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserRequest
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserResponse
import com.brabefen.luna.ui.settings.accessManagement.model.InviteUserToResourcesRequest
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
import com.brabefen.luna.main.house.favorite.model.HouseDevicesResponse
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.response.deviceCapabilities.DeviceCapabilitiesResponse
import com.brabefen.luna.model.deviceResourceModel.DeterminationModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.deviceResourceModel.LockInfoResponse
import com.brabefen.luna.model.house.HouseDevicesRequest
import com.brabefen.luna.cameras.settings.dto.CameraFirmware
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResponse
import com.brabefen.luna.model.credential.CreateUserSlotResponse
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialListResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.UpdateCredentialRequest
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.model.lock.firmware.FirmwareUpdateResponse
import com.brabefen.luna.model.settings.user.LockNotificationType
import com.brabefen.luna.model.userAccess.RuleIdResponse
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.ui.settings.accessManagement.model.AddUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.UpdateUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.UserAccessResponse
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction
import com.brabefen.luna.model.settings.lock.LockUserSettingsResponse
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import okhttp3.MultipartBody
import com.brabefen.luna.ui.settings.dualLock.model.DevicesSetInput
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDevices
import com.brabefen.luna.ui.settings.dualLock.model.DualLockGroup
import com.brabefen.luna.ui.settings.dualLock.model.DualLockGroups
import com.brabefen.luna.ui.settings.dualLock.model.DualLockRule
import com.brabefen.luna.ui.settings.dualLock.model.GroupSetInput
import com.brabefen.luna.ui.settings.dualLock.model.RulesSetInput
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.GetExternalPinRequestBody
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalAssociatedPinResponse
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.settings.keypad.model.KeypadResetCode
import com.brabefen.luna.settings.keypad.model.KeypadSettings
import retrofit2.http.PATCH
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The app's cloud REST endpoints, as the client and its wrapper call them. */
interface BrabeFenAPI {

    /** Whether the signed-in user's region is one where setup is not offered, with a page that explains it. */
    @GET("users/regioncheck/mine")
    suspend fun checkUserRegion(): Response<com.brabefen.luna.model.CheckUserRegionResponse>

    @GET("users/apps/mine")
    suspend fun getMyApps(): Response<List<BrabeFenAPIClient.MyAppsResponse>>

    /** The partner catalogue's tags, each with the ids of the partners that carry it. */
    @GET("partners/tags")
    suspend fun getBrabeFenAccessPartnerTags(): Response<List<com.brabefen.luna.model.brabeFenAccess.PartnerTag>>

    /** The partners an account can be linked to. */
    @GET("partners")
    suspend fun getBrabeFenAccessPartners(): Response<List<com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner>>

    /** The page where the user authorizes the partner to use the account. */
    @GET("partners/{partnerId}/oauth")
    suspend fun getPartnerOAuthUrl(@Path("partnerId") partnerId: String): Response<com.brabefen.luna.model.brabeFenAccess.PartnersOAuthData>

    @GET("partners/tokens/{tokenName}")
    suspend fun getBrabeFenAccessPartnerAuthToken(@Path("tokenName") tokenName: String): Response<com.brabefen.luna.model.brabeFenAccess.Token>

    @GET("users/alexa/mine")
    suspend fun getAlexaLinkedStatus(): Response<com.brabefen.luna.model.brabeFenAccess.AlexaData>

    /** Links the account with the code the voice assistant's app handed back. */
    @PUT("users/alexa/mine")
    suspend fun linkToAlexa(@Body body: JsonObject): Response<com.brabefen.luna.model.brabeFenAccess.AlexaData>

    @DELETE("users/alexa/mine")
    suspend fun unlinkAlexa(): Response<com.brabefen.luna.model.brabeFenAccess.AlexaData>

    @DELETE("users/googlehome/mine")
    suspend fun disconnectGoogleHome(): Response<JsonObject>

    /** The device picker's levels by key ("start" is the first), each with its title, header and options. */
    @GET("devicepicker")
    suspend fun getDevicePicker(): Response<Map<String, com.brabefen.luna.model.devicePicker.DevicePickerModel>>

    /** The feature switches the server sets for this version of the app. */
    @GET("appfeatures/{appVersion}")
    fun getAppFeatures(@Path("appVersion") appVersion: String): Single<JsonObject>

    /** Whether this app version should be upgraded. */
    @GET("appversions/{appVersion}/upgrade")
    fun getUpgradeInfo(@Path("appVersion") appVersion: String): Single<UpgradeInfoResponse>

    @GET("users/me")
    fun getCurrentUser(): Single<User.UserInfo>

    @GET("users/houses/mine")
    fun getUserHouses(): Single<List<JsonObject>>

    @GET("houses/{houseID}")
    fun getHouse(@Path("houseID") houseID: String): Single<JsonObject>

    @GET("locks/{lockID}")
    fun getLock(@Path("lockID") lockID: String): Single<JsonObject>

    /** Adds a lock to a house; the server answers the lock's id. */
    @POST("locks")
    fun addLockRx(@Body body: AddLockToHouseRequest): Single<LockInfoResponse>

    /** Asks for the remote factory reset of the lock with [serialNumber]; the server answers where the request stands. */
    @POST("locks/{serialNumber}/remotefactoryreset")
    fun requestRemoteFactoryReset(@Path("serialNumber") serialNumber: String): Single<FactoryResetStatusResponse>

    /** Links the house to a structure of the user's Nest account. */
    @PUT("houses/{houseID}/nest")
    fun associateNestStructure(@Path("houseID") houseID: String, @Body body: JsonObject): Single<JsonObject>

    @DELETE("houses/{houseID}/nest")
    fun dissociateNestStructure(@Path("houseID") houseID: String): Single<JsonObject>

    /** The user's locks, by lock id. */
    @GET("users/locks/mine")
    fun getUserLocks(): Single<JsonObject>

    @POST("users")
    fun createUser(@Body body: JsonObject): Single<BrabeFenAPIClient.CreateUserResponse>

    @PUT("users/me")
    fun updateUser(@Body body: JsonObject): Single<Response<JsonObject>>

    /** The signed-in user's profile picture; the answer names where the cloud keeps it (imageInfo). */
    @Multipart
    @PUT("users/me/picture")
    fun updateUserPicture(@Part picture: MultipartBody.Part): Single<JsonObject>

    @PUT("houses/{houseID}")
    fun updateHouse(@Path("houseID") houseID: String, @Body body: JsonObject): Single<JsonObject>

    /** The house's photo; the answer names where the cloud keeps it (imageInfo). */
    @Multipart
    @PUT("houses/{houseID}/picture")
    fun updateHousePicture(@Path("houseID") houseID: String, @Part picture: MultipartBody.Part): Single<JsonObject>

    @PUT("locks/{lockID}")
    fun updateLock(@Path("lockID") lockID: String, @Body body: JsonObject): Single<JsonObject>

    @PUT("locks/{lockID}/timezone")
    fun updateLockTimeZone(@Path("lockID") lockID: String, @Body body: JsonObject): Single<JsonObject>

    @DELETE("locks/{lockID}/{userID}")
    fun removeUserFromLock(@Path("lockID") lockID: String, @Path("userID") userID: String): Single<JsonObject>

    @GET("hosthardware/{hostHardwareID}")
    fun getHostHardware(@Path("hostHardwareID") hostHardwareID: String): Single<JsonObject>

    @DELETE("bridges/{bridgeID}")
    fun deleteBridge(@Path("bridgeID") bridgeID: String): Single<JsonObject>

    /** A new bridge for the manufacturer's id, serving the lock. */
    @POST("bridges")
    fun postBridge(@Body body: JsonObject): Single<BrabeFenAPIClientWrapper.CreateBridgeResponse>

    @GET("bridges/{bridgeID}")
    fun getBridgeRx(@Path("bridgeID") bridgeID: String): Single<Bridge>

    /** The lock's credentials by state, of one [type] when it is given. */
    @GET("locks/{lockID}/credentials")
    fun getLockCredentialsRx(@Path("lockID") lockID: String, @Query("type") type: String?): Single<Map<EntryCodeState, List<Credential>>>

    /** Changes a user's credential on the lock; answers the lock's credentials by state. */
    @PUT("locks/{lockID}/users/{userID}/credentials")
    fun putCredentialRx(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Body body: JsonObject
    ): Single<Map<EntryCodeState, List<Credential>>>

    /** The user's credential of [type] on the lock, made with a new PIN and a free slot when it has none: {"pin", "slot"}. */
    @GET("locks/{lockID}/users/{userID}/credential")
    fun getOrGenerateCredential(@Path("lockID") lockID: String, @Path("userID") userID: String, @Query("type") type: String?): Single<JsonObject>

    /** A user without an account (a credential-only user) on the lock, with a free credential slot. */
    @POST("unverifiedusers")
    fun createUnverifiedUserRx(@Body body: JsonObject): Single<CreateUnverifiedUsersResponse>

    /** Renames a user without an account: {"firstName", "lastName", "lockID"}. */
    @PUT("unverifiedusers/{userID}")
    fun updateUnverifiedUserRx(@Path("userID") userID: String?, @Body body: JsonObject): Single<JsonObject>

    /** An event read from the lock's log, for the lock's activity. */
    @POST("locks/log/{lockID}/lockdata")
    fun postLockEventData(@Path("lockID") lockID: String, @Body event: JsonObject): Completable

    @GET("bridges/{bridgeID}/offlinenotifications")
    fun getOfflineNotifications(@Path("bridgeID") bridgeID: String): Single<JsonObject>

    @PUT("bridges/{bridgeID}/offlinenotifications")
    fun setOfflineNotifications(@Path("bridgeID") bridgeID: String, @Body body: JsonObject): Single<JsonObject>

    /** The smart alerts (notification rules) of a lock. */
    @GET("locks/{lockID}/smartalerts")
    fun getSmartAlerts(@Path("lockID") lockID: String): Single<List<SmartAlert>>

    @POST("locks/{lockID}/smartalerts")
    fun createSmartAlert(@Path("lockID") lockID: String, @Body body: SmartAlert): Single<JsonObject>

    @PUT("smartalerts/{ruleID}")
    fun updateSmartAlert(@Path("ruleID") ruleID: String, @Body body: SmartAlert): Single<JsonObject>

    @DELETE("smartalerts/{ruleID}")
    fun deleteSmartAlert(@Path("ruleID") ruleID: String): Single<JsonObject>

    /** Registers the device's push token for the signed-in user. */
    @PUT("users/pushnotifications/mine")
    fun registerPushToken(@Body body: JsonObject): Single<JsonObject>

    @GET("users/{userID}")
    suspend fun getUserInfo(@Path("userID") userID: String): Response<User.UserInfo>

    @GET("bridges/{bridgeID}")
    suspend fun getBridge(@Path("bridgeID") bridgeID: String): Response<Bridge>

    /** Links a third-party account of [type]; the step token proves a fresh sign-in. */
    @PUT("users/linkedaccounts/{type}")
    suspend fun linkAccount(
        @Path("type") type: String, @Header("x-step-token") stepToken: String, @Body body: JsonObject
    ): Response<JsonObject>

    @DELETE("users/linkedaccounts/{type}")
    suspend fun delinkAccount(@Path("type") type: String, @Header("x-step-token") stepToken: String): Response<JsonObject>

    /** The platforms (google, wechat, apple) of the signed-in user's linked third-party accounts. */
    @GET("users/linkedaccounts/mine")
    suspend fun getLinkedAccounts(): Response<List<String>>

    /** Trades the signed-in session for the step token of a change to one of the account's identifiers. */
    @POST("session/exchange")
    suspend fun exchangeSessionForStepToken(@Body body: JsonObject): Response<LoginResponse>

    /** Where the lock is, as the user described it for service providers. */
    @GET("orchestra/locks/{lockID}/description")
    suspend fun getLockDescription(@Path("lockID") lockID: String): Response<LockDescriptionModel>

    @PUT("orchestra/locks/{lockID}/description")
    suspend fun putLockDescription(@Path("lockID") lockID: String, @Body body: LockDescriptionModel): Response<SuccessResponse>

    @DELETE("orchestra/locks/{lockID}/description")
    suspend fun deleteLockDescription(@Path("lockID") lockID: String): Response<SuccessResponse>

    /** Service providers' requests for access to the user's locks. */
    @GET("orchestra/accessrequests/mine")
    suspend fun getAccessRequests(): Response<List<AccessRequestImpl>>

    @GET("orchestra/accessrequests/{requestID}")
    suspend fun getAccessRequest(@Path("requestID") requestID: String): Response<AccessRequestImpl>

    /** Grants or denies a request, as the command says. */
    @PUT("orchestra/accessrequests/{requestID}")
    suspend fun answerAccessRequest(@Path("requestID") requestID: String, @Body command: JsonObject): Response<JsonObject>

    @DELETE("orchestra/accessrequests/{requestID}")
    suspend fun revokeAccessRequest(@Path("requestID") requestID: String): Response<JsonObject>

    @GET("locks/{lockID}")
    suspend fun getLockJson(@Path("lockID") lockID: String): JsonObject

    @GET("locks/{lockID}")
    suspend fun getLockResponse(@Path("lockID") lockID: String): Response<JsonObject>

    @GET("users/locks/mine")
    suspend fun getUserLocksJson(): Response<JsonObject>

    /** The lock's state as its bridge last reported it. */
    @GET("locks/{lockID}/status")
    suspend fun getLockStatus(@Path("lockID") lockID: String): Response<JsonObject>

    @GET("locks/{lockID}/status")
    fun getLockStatusRx(@Path("lockID") lockID: String): Single<JsonObject>

    @PUT("locks/{lockID}")
    suspend fun putLock(@Path("lockID") lockID: String, @Body body: JsonObject): Response<JsonObject>

    /** Gives the user access to the lock at the level [type] names. */
    @PUT("locks/adduser/{lockID}/{userID}/{type}")
    suspend fun addUserToLock(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Path("type") type: String, @Body body: JsonObject
    ): Response<JsonObject>

    /** [addUserToLock] as the device setup's add-owners step sends it, which reads the answer's message. */
    @PUT("locks/adduser/{lockID}/{userID}/{type}")
    suspend fun addOwnerToLock(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Path("type") type: String, @Body body: JsonObject
    ): Response<SuccessResponse>

    @DELETE("locks/{lockID}/{userID}")
    suspend fun deleteUserFromLock(@Path("lockID") lockID: String, @Path("userID") userID: String): Response<JsonObject>

    /** Removes the lock from the account (a factory reset on the server's side). */
    @DELETE("locks/{lockID}")
    suspend fun resetLock(@Path("lockID") lockID: String): Response<JsonObject>

    /** Reports that an offline key was [action] ("loaded" or "deleted") on the lock. */
    @PUT("locks/{lockID}/offlinekeys/{action}")
    suspend fun putOfflineKey(@Path("lockID") lockID: String, @Path("action") action: String, @Body body: JsonObject): Response<JsonObject>

    @GET("houses/{houseID}")
    suspend fun getHouseResponse(@Path("houseID") houseID: String): Response<JsonObject>

    @GET("users/houses/mine")
    suspend fun getUserHousesResponse(): Response<List<JsonObject>>

    @POST("houses")
    suspend fun createHouse(@Body body: JsonObject): Response<JsonObject>

    @DELETE("houses/{houseID}")
    suspend fun deleteHouse(@Path("houseID") houseID: String): Response<MessageResponse>

    /** Every device of the house, of any kind. */
    @GET("houses/{houseID}/devices")
    suspend fun getHouseDevices(@Path("houseID") houseID: String): Response<HouseDevicesResponse>

    @GET("houses/{houseID}/devices/favorites")
    suspend fun getHouseFavoriteDevices(@Path("houseID") houseID: String): Response<HouseDevicesResponse>

    @PUT("houses/{houseID}/devices/favorites")
    suspend fun updateHouseFavoriteDevices(@Path("houseID") houseID: String, @Body body: HouseDevicesRequest): Response<JsonObject>

    @DELETE("houses/{houseID}/photo")
    suspend fun deleteHousePhoto(@Path("houseID") houseID: String): Response<JsonObject>

    @GET("houses/{houseID}/locations")
    suspend fun getHouseLocations(@Path("houseID") houseID: String): Response<List<JsonObject>>

    /** The temperature of the house's thermostat, when one is linked. */
    @GET("houses/{houseID}/temperature")
    fun getHouseTemperature(@Path("houseID") houseID: String): Single<JsonObject>

    @GET("houses/{houseID}/homeaway")
    fun getHomeAwayStatus(@Path("houseID") houseID: String): Single<JsonObject>

    @PUT("houses/{houseID}/homeaway")
    fun setHomeAwayStatus(@Path("houseID") houseID: String, @Body body: JsonObject): Single<JsonObject>

    /** What a device can do, looked up by any of its identifiers. */
    @GET("devices/capabilities")
    fun getDeviceCapabilities(@QueryMap params: Map<String, String>): Single<DeviceCapabilitiesResponse>

    @GET("devices/capabilities")
    suspend fun getDeviceCapabilitiesResponse(@QueryMap params: Map<String, String>): Response<DeviceCapabilitiesResponse>

    /** The texts and pictures for each calibration step of the lock. */
    @GET("locks/{lockID}/calibration/resources")
    suspend fun getLockCalibrationResources(@Path("lockID") lockId: String): CalibrationTypeResourcesModel

    /** The server's names, images and guides for a kind of device, by whichever identifier is given. */
    @GET("devices/resources")
    fun getDeviceResourcesRx(
        @Query("udID") universalDeviceId: String?, @Query("serialNumber") serialNumber: String?
    ): Single<DeviceResourcesResponse>

    @GET("devices/resources")
    suspend fun getDeviceResources(
        @Query("udID") universalDeviceId: String?, @Query("serialNumber") serialNumber: String?,
        @Query("hhID") hostHardwareId: String?, @Query("registrationSteps") withRegistrationSteps: Boolean
    ): DeviceResourcesResponse

    @GET("devices/setupresources/{deviceIdentifier}")
    suspend fun getSetupResources(@Path("deviceIdentifier") deviceIdentifier: String): Response<SetupResourcesResponse>

    @GET("devices/setup/{serialNumber}")
    suspend fun getDeviceSetup(@Path("serialNumber") serialNumber: String): Response<DeviceSetupResponse>

    /** The questions that tell which device the user has. */
    @GET("devices/determination/{questionnaireID}")
    suspend fun getDetermination(@Path("questionnaireID") questionnaireId: String): Response<DeterminationModel>

    @PUT("devices/{deviceID}/access/{userID}")
    suspend fun addUserAccess(
        @Path("deviceID") deviceID: String, @Path("userID") userID: String, @Body body: AddUserAccessToResourcesRequest
    ): Response<UserAccessResponse>

    @PATCH("devices/{deviceID}/access/{userID}")
    suspend fun updateUserAccess(
        @Path("deviceID") deviceID: String, @Path("userID") userID: String, @Query("credentialID") credentialID: String?,
        @Body body: UpdateUserAccessToResourcesRequest
    ): Response<UserAccessResponse>

    @DELETE("devices/{deviceID}/access/{userID}")
    suspend fun deleteUserAccess(@Path("deviceID") deviceID: String, @Path("userID") userID: String): Response<MessageResponse>

    /** The firmware state of the lock's remote device of [deviceType] (bridge, hub...). */
    @GET("locks/{lockID}/remotedevice/firmware")
    suspend fun getRemoteDeviceFirmware(@Path("lockID") lockID: String, @Query("deviceType") deviceType: String): Response<FirmwareUpdateResponse>

    /** Has the lock's remote device of [deviceType] install its new firmware; answers how it went for each chip. */
    @PUT("locks/{lockID}/remotedevice/firmware")
    suspend fun updateRemoteDeviceFirmware(@Path("lockID") lockID: String, @Query("deviceType") deviceType: String): Response<ResponseBody>

    /** The user's locks that a module fits, by the module's serial number or universal device id. */
    @GET("modules/{moduleID}/compatiblelocks")
    suspend fun getModuleCompatibleLocks(@Path("moduleID") moduleID: String): Response<List<com.brabefen.luna.ui.setup.barcode2.models.CompatibleLocksModel>>

    /** How the lock can be put on Wi-Fi: devices to set up new and the user's bridges it can join. */
    @GET("locks/{lockID}/wifioptions")
    suspend fun getWifiOptions(@Path("lockID") lockID: String): Response<com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel>

    /** The cloud configuration of the vendor SDKs named in [vendor] ("vendor:type") for [platform]. */
    @GET("vendorinfos")
    suspend fun getVendorInfos(@Query("platform") platform: String, @Query("vendor") vendor: List<String>): Response<List<VendorinfosResponse>>

    /** A key for the Wi-Fi credentials of the module [moduleSerialNumber] fitted to the lock [lockSerialNumber]. */
    @POST("locks/{lockSerialNumber}/wifimodules/{moduleSerialNumber}/key")
    suspend fun getXmWifiKey(
        @Path("lockSerialNumber") lockSerialNumber: String, @Path("moduleSerialNumber") moduleSerialNumber: String,
        @Query("retryToken") retryToken: String?
    ): Response<XmWifiSetupResponse>

    @POST("locks")
    suspend fun addLock(@Body body: AddLockToHouseRequest): Response<BrabeFenAPIClientWrapper.AddLockToHouseResponse>

    /** The scheduled actions (e.g. unlock at a time) the cloud keeps for the lock. */
    @GET("locks/{lockID}/scheduledactions")
    suspend fun getScheduledActions(@Path("lockID") lockID: String): Response<List<ScheduledLockUnLockAction>>

    /** Adds a scheduled action to the lock; the cloud keeps it pending until it is confirmed. */
    @POST("locks/{lockID}/scheduledactions")
    suspend fun addScheduledAction(
        @Path("lockID") lockID: String,
        @Body body: com.brabefen.luna.ui.settings.scheduledLockUnLock.model.AddScheduledLockActionRequest,
    ): Response<ScheduledLockUnLockAction>

    /** Confirms the scheduled action [scheduleId] as the lock now holds it. */
    @PUT("scheduledactions/{scheduleID}")
    suspend fun confirmScheduledAction(
        @Path("scheduleID") scheduleID: String,
        @Body body: com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UpdateScheduledActionRequest,
    ): Response<ScheduledLockUnLockAction>

    @DELETE("scheduledactions/{scheduleID}")
    suspend fun deleteScheduledAction(@Path("scheduleID") scheduleID: String): Response<SuccessResponse>

    /** The scheduled actions of a house's cameras and alarms (each a plan of actions at set times and days). */
    @GET("houses/{houseID}/scheduledactions")
    suspend fun getHouseScheduledActions(
        @Path("houseID") houseID: String,
    ): Response<List<com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledAlarmCameraActionResponse>>

    /** Adds a scheduled action to the house the request names; the answer carries its id. */
    @POST("houses/{houseID}/scheduledactions")
    suspend fun createScheduledAction(
        @Path("houseID") houseID: String,
        @Body body: com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest,
    ): Response<com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionCreatedResponse>

    /** Replaces the name and plan of the house's scheduled action [scheduleID]. */
    @PUT("scheduledactions/{scheduleID}")
    suspend fun updateScheduledAction(
        @Path("scheduleID") scheduleID: String,
        @Body body: com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest,
    ): Response<JsonObject>

    /** A user's own setting of a lock, by name: {"settings": {name: {"state": on}}}. */
    @GET("locks/{lockID}/users/{userID}/settings/{name}")
    fun getLockUserSetting(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Path("name") name: String
    ): Single<LockUserSettingsResponse>

    @PUT("locks/{lockID}/users/{userID}/settings/{name}")
    fun setLockUserSetting(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Path("name") name: String, @Body body: JsonObject
    ): Single<JsonObject>

    @GET("locks/{lockID}/users/{userID}/notifications")
    suspend fun getLockNotifications(@Path("lockID") lockID: String, @Path("userID") userID: String): Response<LockNotificationType>

    @PUT("locks/{lockID}/users/{userID}/notifications")
    suspend fun setLockNotifications(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Body body: LockNotificationType
    ): Response<LockNotificationType>

    /** Takes the user off the access rule. */
    @DELETE("rules/{ruleID}/{userID}")
    suspend fun removeUserFromRule(@Path("ruleID") ruleID: String, @Path("userID") userID: String): Response<JsonObject>

    /** A user's access to the lock on the schedule the body describes. */
    @POST("rules/rulewithuser/{lockID}/{userID}")
    suspend fun createRuleWithUser(@Path("lockID") lockID: String, @Path("userID") userID: String, @Body body: JsonObject): Response<RuleIdResponse>

    @POST("houses/{houseID}/locations")
    suspend fun addHouseLocation(@Path("houseID") houseID: String, @Body body: AddHouseLocationRequest): Response<JsonObject>

    /** Signs in with an identifier (email or phone) and password; the answer holds the session or the next step. */
    @POST("session")
    suspend fun signIn(@Body body: JsonObject): Response<LoginResponse>

    /** A new account for an identifier; the answer asks for the identifier's verification, with its step token. */
    @POST("users/signup")
    suspend fun signUp(@Body body: JsonObject): Response<LoginResponse>

    /** A forgotten password: the answer asks for the verification of the identifier's account, with its step token. */
    @POST("users/password/forgot")
    suspend fun forgotPassword(@Body body: JsonObject): Response<LoginResponse>

    /** Sends a code to the phone number of the step the token names. */
    @POST("validation/phone")
    suspend fun sendPhoneValidation(@Header("x-step-token") stepToken: String, @Body body: JsonObject): Response<LoginResponse>

    /** The signed-in user's marketing consents: a list of {id, approved}. */
    @GET("users/consents/mine")
    suspend fun getConsents(): Response<JsonArray>

    @PUT("users/consents/mine")
    suspend fun updateConsents(@Body body: JsonArray): Response<JsonArray>

    /** The in-app marketing campaigns offered to the signed-in user: a list of {id, linkUrl}. */
    @GET("users/campaigns/mine")
    suspend fun getCampaigns(): Response<JsonArray>

    /** Sends a code to the identifier ([type]: phone, email) of the step the token names. */
    @POST("validation/{type}")
    suspend fun sendValidation(@Path("type") type: String, @Header("x-step-token") stepToken: String, @Body body: JsonObject): Response<LoginResponse>

    /** Checks the code sent to the identifier ([type]: phone, email) of the step the token names. */
    @POST("validate/{type}")
    suspend fun validateCode(@Path("type") type: String, @Header("x-step-token") stepToken: String, @Body body: JsonObject): Response<LoginResponse>

    /** Whether the identifier ([type]: phone, email) [value] was verified through the link sent to it. */
    @GET("validation/{type}/verified")
    suspend fun checkAutoVerificationEmail(@Path("type") type: String, @Query("value") value: String): Response<com.brabefen.luna.repository.AutoVerificationEmail>

    /** Checks the signed-in user's current password; the answer holds the step token of the password change. */
    @POST("users/password/verify")
    suspend fun verifyPassword(@Body body: JsonObject): Response<LoginResponse>

    /** Sets the signed-in user's password, under the step token of the check (none when the account has no password). */
    @PUT("users/password")
    suspend fun updatePassword(@Header("x-step-token") stepToken: String?, @Body body: JsonObject): Response<JsonObject>

    /** Whether the Dot is enrolled to a user ({"enrolled": true/false}); 404 for a Dot the cloud does not know. */
    @GET("dots/{dotID}/enrollment")
    fun getDotEnrollment(@Path("dotID") dotID: String): Single<JsonObject>

    /** The Dots paired with a lock, each with its id and name. */
    @GET("locks/{lockID}/dots")
    suspend fun getLockDots(@Path("lockID") lockID: String): Response<List<DotData>>

    /**
     * Pairs a Dot with the lock under a name ({"name", "serialNumber"}), or renames one already paired with it
     * ({"name"}); 409 when the Dot is paired with another lock.
     */
    @PUT("locks/{lockID}/dots/{dotID}")
    suspend fun putLockDot(@Path("lockID") lockID: String, @Path("dotID") dotID: String, @Body body: JsonObject): Response<JsonObject>

    /** Unpairs a Dot from the lock. */
    @DELETE("locks/{lockID}/dots/{dotID}")
    suspend fun deleteLockDot(@Path("lockID") lockID: String, @Path("dotID") dotID: String): Response<JsonObject>

    /** The announcements waiting for the user, about [lockID] when given. */
    @GET("users/{userID}/announcements")
    fun getAnnouncements(@Path("userID") userID: String, @Query("lockID") lockID: String?): Single<JsonArray>

    @PUT("users/{userID}/announcements/{announcementID}")
    fun confirmAnnouncement(
        @Path("userID") userID: String, @Path("announcementID") announcementID: String, @Body body: JsonObject
    ): Single<JsonObject>

    /** Changes a user's credential on the lock; answers the user's credentials on it by state. */
    @PUT("locks/{lockID}/users/{userID}/credentials")
    suspend fun putCredential(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Body body: JsonObject
    ): Response<Map<EntryCodeState, List<Credential>>>

    /** The lock's credentials by state, of one [type] when it is given. */
    @GET("locks/{lockID}/credentials")
    suspend fun getLockCredentials(
        @Path("lockID") lockID: String, @Query("type") type: String?
    ): Response<Map<EntryCodeState, List<Credential>>>

    /** A user without an account (a credential-only user) on the lock, with a free credential slot. */
    @POST("unverifiedusers")
    suspend fun createUnverifiedUser(@Body body: JsonObject): Response<CreateUnverifiedUsersResponse>

    /** Has the lock's bridge or hub bring the lock's credentials in line with the cloud's. */
    @PUT("locks/{lockID}/credentials/sync")
    suspend fun syncRemoteCredentials(@Path("lockID") lockID: String, @Body body: JsonObject): Response<SyncRequestResult>

    @GET("locks/{lockID}/policy")
    suspend fun getLockPolicy(@Path("lockID") lockID: String): Response<LockPolicyResponse>

    /** Changes only the policy settings [body] names; answers the whole policy. */
    @PUT("locks/{lockID}/policy")
    suspend fun updateLockPolicy(@Path("lockID") lockID: String, @Body body: JsonObject): Response<LockPolicyResponse>

    /** The lock's vacation mode as its bridge keeps it ({"enabled": ...}). */
    @GET("locks/{lockID}/vacationmode")
    suspend fun getVacationMode(@Path("lockID") lockID: String): Response<JsonObject>

    /** Has the lock's bridge turn vacation mode on or off ({"enabled": ...}); answers the mode as it is now. */
    @PUT("locks/{lockID}/vacationmode")
    suspend fun updateVacationMode(@Path("lockID") lockID: String, @Body body: JsonObject): Response<JsonObject>

    /** What a Matter controller needs to take the lock with [serialNumber] into its network (its manual pairing code). */
    @GET("matter/{serialNumber}/commissioninginfo")
    suspend fun getMatterCommissioningInfo(@Path("serialNumber") serialNumber: String): Response<MatterCommissioningInfoResponse>

    /** The Matter networks (fabrics) the lock with [serialNumber] has joined. */
    @GET("matter/{serialNumber}/fabrics")
    suspend fun getMatterFabrics(@Path("serialNumber") serialNumber: String): Response<List<MatterFabricInfo>>

    /** The bridges of the user's houses. */
    @GET("users/bridges/mine")
    suspend fun getBridges(): Response<List<Bridge>>

    /** {"status": "online"} while the bridge is connected to the cloud. */
    @GET("bridges/{bridgeID}/status")
    suspend fun getBridgeStatus(@Path("bridgeID") bridgeID: String): Response<JsonObject>

    /** A new bridge for the manufacturer's id, serving the lock. */
    @POST("bridges")
    suspend fun createBridge(@Body body: JsonObject): Response<BrabeFenAPIClientWrapper.CreateBridgeResponse>

    @PUT("bridges/{bridgeID}/locks/{lockID}")
    suspend fun addLockToBridge(@Path("bridgeID") bridgeID: String, @Path("lockID") lockID: String): Response<JsonObject>

    @DELETE("bridges/{bridgeID}/locks/{lockID}")
    suspend fun deleteLockFromBridge(@Path("bridgeID") bridgeID: String, @Path("lockID") lockID: String): Response<JsonObject>

    @DELETE("bridges/{bridgeID}")
    suspend fun disconnectBridge(@Path("bridgeID") bridgeID: String): Response<JsonObject>

    /** Has the lock's bridge carry out [operation] (status, lock, unlock...); answers the lock's state. */
    @PUT("remoteoperate/{lockID}/{operation}")
    suspend fun remoteOperate(
        @Path("lockID") lockID: String, @Path("operation") operation: String,
        @Query("keepAlive") keepAlive: Boolean, @Query("isSetup") isSetup: Boolean
    ): Response<JsonObject>

    @GET("keypads/{keypadID}")
    fun getKeypad(@Path("keypadID") keypadID: String): Single<JsonObject>

    /** The keypad's own settings (keypad unlock, one-touch lock, power saving and the others it has). */
    @GET("keypads/{keypadID}/settings")
    suspend fun getKeypadSettings(@Path("keypadID") keypadID: String): Response<KeypadSettings>

    /** Changes the keypad settings sent (the others stay); answers them all. */
    @PUT("keypads/{keypadID}/settings")
    suspend fun updateKeypadSettings(@Path("keypadID") keypadID: String, @Body settings: KeypadSettings): Response<KeypadSettings>

    /** The code that resets the keypad out of its pairing. */
    @GET("keypads/{keypadID}/resetcode")
    suspend fun getKeypadResetCode(@Path("keypadID") keypadID: String, @Query("forceFresh") forceFresh: Boolean): Response<KeypadResetCode>

    /** The keypad's own credentials (fingerprints) with their associated lock pins, of one user when given. */
    @GET("keypads/{keypadID}/externalpins")
    suspend fun getKeypadExternalPins(
        @Path("keypadID") keypadID: String, @Query("userID") userID: String?
    ): Response<List<PandoraExternalAssociatedPinResponse>>

    /** A free keypad slot for a credential of the user. */
    @POST("keypads/{keypadID}/users/{userID}/externalpin")
    suspend fun getKeypadExternalPin(
        @Path("keypadID") keypadID: String, @Path("userID") userID: String, @Body body: GetExternalPinRequestBody
    ): Response<PandoraExternalCredentialResponse>

    /** Moves the user's keypad credential in a slot by a command's intent or commit ({xSlot, command, intention}). */
    @PUT("keypads/{keypadID}/users/{userID}/externalpin")
    suspend fun updateKeypadExternalPin(
        @Path("keypadID") keypadID: String, @Path("userID") userID: String, @Body body: JsonObject
    ): Response<PandoraExternalCredentialResponse>

    /** A free credential slot of [type] for the user on the lock (the user made a credential-only user when asked). */
    @GET("locks/{lockID}/users/{userID}/credential")
    suspend fun getCredentialSlot(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Query("type") type: String,
        @Query("createUser") createUserIfNotFound: Boolean?, @Query("supportMultiCredential") supportMultiCredential: Boolean?
    ): Response<CreateUserSlotResponse>

    /** The user's credentials on the lock by kind. */
    @GET("locks/{lockID}/users/{userID}/credentials")
    suspend fun getCredentialList(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Query("type") type: String
    ): Response<CredentialListResponse>

    /** Names (or renames) a credential of the user on the lock. */
    @PATCH("locks/{lockID}/users/{userID}/credentials")
    suspend fun updateCredential(
        @Path("lockID") lockID: String, @Path("userID") userID: String, @Body body: UpdateCredentialRequest
    ): Response<JsonObject>

    @GET("doorpositionsensors/{dpsID}")
    fun getDoorPositionSensor(@Path("dpsID") dpsID: String): Single<DoorPositionSensorResponse>

    //region Doorbells (cameras)
    @GET("doorbells/{doorbellID}")
    suspend fun getDoorbell(@Path("doorbellID") doorbellID: String): Response<DoorbellDto>

    @GET("doorbells/{doorbellID}")
    fun getDoorbellRx(@Path("doorbellID") doorbellID: String?): Single<DoorbellDto>

    @GET("users/doorbells/mine")
    suspend fun getDoorbells(): Response<List<DoorbellDto>>

    @POST("doorbells")
    suspend fun addDoorbell(@Body body: JsonObject): Response<BrabeFenAPIClientWrapper.AddDoorbellToHouseResponse>

    @PUT("doorbells/{doorbellID}/users/{userID}")
    suspend fun addUserToDoorbell(@Path("doorbellID") doorbellID: String, @Path("userID") userID: String, @Body body: JsonObject): Response<JsonObject>

    /** [addUserToDoorbell] as the device setup's add-owners step sends it, which reads the answer's message. */
    @PUT("doorbells/{doorbellID}/users/{userID}")
    suspend fun addOwnerToDoorbell(@Path("doorbellID") doorbellID: String, @Path("userID") userID: String, @Body body: JsonObject): Response<SuccessResponse>

    @DELETE("doorbells/{doorbellID}")
    suspend fun deleteDoorbell(@Path("doorbellID") doorbellID: String, @Query("force") force: Boolean): Response<JsonObject>

    /** Asks the camera to [command] (reboot, wakeup, firmwareupdate). */
    @PUT("doorbells/{doorbellID}/{command}")
    suspend fun doorbellCommand(@Path("doorbellID") doorbellID: String, @Path("command") command: String): Response<JsonObject>

    @GET("doorbells/{doorbellID}/firmware")
    suspend fun getDoorbellFirmware(@Path("doorbellID") doorbellID: String): Response<CameraFirmware>

    @PUT("doorbells/{doorbellID}/videoevent/{eventID}")
    suspend fun requestVideo(@Path("doorbellID") doorbellID: String, @Path("eventID") eventID: String): Response<JsonObject>

    @DELETE("doorbells/{doorbellID}/videoevent/{eventID}")
    suspend fun deleteVideo(@Path("doorbellID") doorbellID: String, @Path("eventID") eventID: String): Response<MessageResponse>

    @PUT("doorbells/{doorbellID}/locks/{lockID}")
    suspend fun pairWithLock(@Path("doorbellID") doorbellID: String, @Path("lockID") lockID: String): Response<JsonObject>

    @DELETE("doorbells/{doorbellID}/locks/{lockID}")
    suspend fun unpairFromLock(@Path("doorbellID") doorbellID: String, @Path("lockID") lockID: String): Response<JsonObject>

    @PUT("doorbells/{doorbellID}")
    suspend fun updateDoorbell(@Path("doorbellID") doorbellID: String, @Body body: JsonObject): Response<JsonObject>

    @PUT("doorbells/{doorbellID}")
    fun updateDoorbellRx(@Path("doorbellID") doorbellID: String, @Body body: JsonObject): Single<JsonObject>

    @PATCH("doorbells/{doorbellID}/settings")
    suspend fun putDoorbellSettings(@Path("doorbellID") doorbellID: String, @Body body: JsonObject): Response<JsonObject>

    @PUT("doorbells/{doorbellID}/settings")
    suspend fun putDoorbellSettingsMessage(@Path("doorbellID") doorbellID: String, @Body body: JsonObject): Response<MessageResponse>

    @PUT("doorbells/{doorbellID}/usersettings")
    suspend fun putDoorbellUserSettings(@Path("doorbellID") doorbellID: String, @Body body: JsonObject): Response<MessageResponse>
    //endregion

    /** Hands the app's zipped logs (file name and Base64 content) to the remote logger. */
    @POST("logs")
    suspend fun uploadLogs(@Body body: JsonObject): Response<JsonObject>

    //region Alarm systems: a hub, its security areas and devices, the house's alarm integrations
    @GET("users/alarms/mine")
    suspend fun getUserAlarms(): Response<List<AlarmHubDto>>

    @POST("alarms")
    suspend fun createAlarmHub(@Body body: CreateAlarmHubRequest): Response<AlarmHubDto>

    @GET("alarms/{alarmID}")
    suspend fun getAlarmHub(@Path("alarmID") alarmID: String, @Query("forceFresh") forceFresh: Boolean): Response<AlarmHubDto>

    @PUT("alarms/{alarmID}")
    suspend fun updateAlarmHub(@Path("alarmID") alarmID: String, @Body body: JsonObject): Response<AlarmHubDto>

    @DELETE("alarms/{alarmID}")
    suspend fun deleteAlarmHub(@Path("alarmID") alarmID: String): Response<MessageResponse>

    @POST("alarms/{alarmID}/actions")
    suspend fun alarmAction(@Path("alarmID") alarmID: String, @Body body: ActionRequestDto): Response<MessageResponse>

    @PUT("alarms/{alarmID}/armstate/{state}")
    suspend fun updateAlarmArmState(
        @Path("alarmID") alarmID: String, @Path("state") state: String, @Body body: UpdateAlarmStateRequest
    ): Response<ArmStateResponse>

    @PUT("alarms/{alarmID}/testmode")
    suspend fun setAlarmHubTestMode(@Path("alarmID") alarmID: String, @Body body: AlarmHubTestModeDto): Response<AlarmHubTestModeDto>

    @GET("alarms/{alarmID}/firmware")
    suspend fun getAlarmFirmware(@Path("alarmID") alarmID: String): Response<com.brabefen.luna.alarms.data.dto.FirmwareUpdateResponse>

    @POST("alarms/{alarmID}/firmware")
    suspend fun updateAlarmFirmware(@Path("alarmID") alarmID: String): Response<MessageResponse>

    @GET("alarms/{alarmID}/network")
    suspend fun getAlarmNetworkInformation(@Path("alarmID") alarmID: String): Response<NetworkInformationResponse>

    @GET("alarms/{alarmID}/banners")
    suspend fun getAlarmBanners(@Path("alarmID") alarmID: String): Response<DynamicBannerMessages>

    @GET("alarms/{alarmID}/users/{userID}/randomcredential")
    suspend fun getRandomAlarmCredential(@Path("alarmID") alarmID: String, @Path("userID") userID: String): Response<RandomCredentialResponse>

    @GET("alarms/{alarmID}/areas")
    suspend fun getAlarmAreas(@Path("alarmID") alarmID: String): Response<List<SecurityAreaDto>>

    @POST("alarms/{alarmID}/areas")
    suspend fun addAlarmArea(@Path("alarmID") alarmID: String, @Body body: AddAlarmSecurityAreaRequest): Response<SecurityAreaDto>

    @GET("alarms/{alarmID}/areas/{areaID}")
    suspend fun getAlarmArea(@Path("alarmID") alarmID: String, @Path("areaID") areaID: String): Response<SecurityAreaDto>

    @PUT("alarms/{alarmID}/areas/{areaID}")
    suspend fun updateAlarmArea(@Path("alarmID") alarmID: String, @Path("areaID") areaID: String, @Body body: JsonObject): Response<SecurityAreaDto>

    @DELETE("alarms/{alarmID}/areas/{areaID}")
    suspend fun deleteAlarmArea(@Path("alarmID") alarmID: String, @Path("areaID") areaID: String): Response<MessageResponse>

    /** The hub's devices, each an object whose "type" names its kind. */
    @GET("alarms/{alarmID}/devices")
    suspend fun getAlarmDevices(@Path("alarmID") alarmID: String): Response<List<JsonObject>>

    @POST("alarms/{alarmID}/devices")
    suspend fun addAlarmDevice(@Path("alarmID") alarmID: String, @Body body: AddDeviceToAlarmRequest): Response<JsonObject>

    @GET("alarms/{alarmID}/devices/{deviceID}")
    suspend fun getAlarmDevice(
        @Path("alarmID") alarmID: String, @Path("deviceID") deviceID: String, @Query("forceFresh") forceFresh: Boolean
    ): Response<JsonObject>

    @PUT("alarms/{alarmID}/devices/{deviceID}")
    suspend fun updateAlarmDevice(@Path("alarmID") alarmID: String, @Path("deviceID") deviceID: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("alarms/{alarmID}/devices/{deviceID}")
    suspend fun deleteAlarmDevice(@Path("alarmID") alarmID: String, @Path("deviceID") deviceID: String): Response<MessageResponse>

    @POST("alarms/{alarmID}/devices/{deviceID}/test")
    suspend fun testAlarmDevice(
        @Path("alarmID") alarmID: String, @Path("deviceID") deviceID: String, @Body body: TestAlarmDeviceRequest
    ): Response<MessageResponse>

    /** The first handshake packet for a hub found by its serial number over Bluetooth. */
    @POST("alarms/serialnumber/{serialNumber}/initiateble")
    suspend fun initiateAlarmBle(
        @Path("serialNumber") serialNumber: String, @Body body: InitiateBLECommunicationRequest
    ): Response<InitiateBLECommunicationResponse>

    @POST("alarms/serialnumber/{serialNumber}/sessionkey")
    suspend fun getAlarmSessionKey(@Path("serialNumber") serialNumber: String, @Body body: SessionKeyRequest): Response<SessionKeyResponse>

    @GET("houses/{houseID}")
    suspend fun getHouseInfo(@Path("houseID") houseID: String): Response<UserHouseInfoDto>

    @GET("houses/{houseID}/state")
    suspend fun getHouseState(@Path("houseID") houseID: String): Response<HouseStateDto>

    @GET("houses/{houseID}/alarmintegrations")
    suspend fun getIntegrations(@Path("houseID") houseID: String): Response<List<IntegrationsDto>>

    @POST("houses/{houseID}/alarmintegrations")
    suspend fun createIntegration(@Path("houseID") houseID: String, @Body body: IntegrationRequest): Response<IntegrationsDto>

    @PUT("houses/{houseID}/alarmintegrations/{integrationID}")
    suspend fun updateIntegration(
        @Path("houseID") houseID: String, @Path("integrationID") integrationID: String, @Body body: IntegrationRequest
    ): Response<MessageResponse>

    @DELETE("houses/{houseID}/alarmintegrations/{integrationID}")
    suspend fun deleteIntegration(@Path("houseID") houseID: String, @Path("integrationID") integrationID: String): Response<JsonObject>

    /** A person without an account given a code for a device. */
    @POST("devices/unverifiedusers")
    suspend fun addUnverifiedUser(@Body body: AddUnverifiedUserRequest): Response<AddUnverifiedUserResponse>

    @POST("devices/invitations")
    suspend fun inviteUserToResource(@Body body: InviteUserToResourcesRequest): Response<MessageResponse>
    @GET("alarms/{alarmID}/users/{userID}/credentials")
    suspend fun getAlarmUserCredentials(@Path("alarmID") alarmID: String, @Path("userID") userID: String): Response<CredentialsResponse>

    @POST("alarms/{alarmID}/credentials")
    suspend fun addAlarmUserCredentials(@Path("alarmID") alarmID: String, @Body body: JsonObject): Response<CredentialsResponse>

    @PUT("alarms/{alarmID}/credentials/{credentialID}")
    suspend fun updateAlarmUserCredentials(
        @Path("alarmID") alarmID: String, @Path("credentialID") credentialID: String, @Body body: JsonObject
    ): Response<CredentialsResponse>

    @DELETE("alarms/{alarmID}/credentials/{credentialID}")
    suspend fun deleteAlarmUserCredentials(
        @Path("alarmID") alarmID: String, @Path("credentialID") credentialID: String, @Query("type") type: String
    ): Response<MessageResponse>
    //endregion

    //region Window actuator systems: a hub with its actuators and remotes
    @GET("users/wasystems/mine")
    suspend fun getWaSystems(): Response<List<WASystemData>>

    @GET("wasystems/{systemID}")
    suspend fun getWaSystem(@Path("systemID") systemID: String): Response<WindowActuatorSystemResponse>

    @GET("wasystems/{systemID}/devices")
    suspend fun getWaDevices(@Path("systemID") systemID: String): Response<WindowActuatorDevicesResponse>

    @GET("wasystems/{systemID}/registrabledevices")
    suspend fun findWaDevices(@Path("systemID") systemID: String): Response<RegistrableDevicesInfo>

    @GET("wasystems/{systemID}/hubs/{serialNumber}/provision")
    suspend fun getWaHubProvision(@Path("systemID") systemID: String, @Path("serialNumber") serialNumber: String): Response<WAHubProvisionData>

    @POST("wasystems/{systemID}/hubs")
    suspend fun registerWaHub(@Path("systemID") systemID: String, @Body body: WAHubRegistrationRequest): Response<WAHubRegistrationData>

    @POST("wasystems/{systemID}/operations")
    suspend fun operateWaDevices(@Path("systemID") systemID: String, @Body body: WAOperationRequest): Response<WAOperationResult>

    @GET("wasystems/{systemID}/groups")
    suspend fun getWaGroups(@Path("systemID") systemID: String): Response<List<WindowActuatorGroup>>

    /** Creates a window group from a name and the ids of its actuators. */
    @POST("wasystems/{systemID}/groups")
    suspend fun createWaGroup(@Path("systemID") systemID: String, @Body body: JsonObject): Response<WindowActuatorGroup>

    @PUT("wasystems/{systemID}/groups/{groupID}")
    suspend fun updateWaGroup(@Path("systemID") systemID: String, @Path("groupID") groupID: String, @Body body: JsonObject): Response<WindowActuatorGroup>

    /** The button groups of a remote, each with the window group it operates. */
    @GET("wasystems/{systemID}/remotes/{remoteID}/groups")
    suspend fun getWaRemoteGroups(@Path("systemID") systemID: String, @Path("remoteID") remoteID: String): Response<List<RemoteSettingGroupInfo>>

    @PUT("wasystems/{systemID}/remotes/{remoteID}/groups/{remoteGroupID}")
    suspend fun linkWaRemoteGroup(
        @Path("systemID") systemID: String, @Path("remoteID") remoteID: String, @Path("remoteGroupID") remoteGroupID: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @DELETE("wasystems/{systemID}/remotes/{remoteID}/groups/{remoteGroupID}")
    suspend fun unlinkWaRemoteGroup(
        @Path("systemID") systemID: String, @Path("remoteID") remoteID: String, @Path("remoteGroupID") remoteGroupID: String
    ): Response<JsonObject>

    @GET("wasystems/{systemID}/locks")
    suspend fun getWaLocks(@Path("systemID") systemID: String): Response<List<WindowActuatorLockResponse>>

    @GET("wasystems/{systemID}/accountsettings")
    suspend fun getWaAccountSettings(@Path("systemID") systemID: String): Response<WindowActuatorAccountSettings>

    @GET("wasystems/{systemID}/groups/{groupID}")
    suspend fun getWaGroup(@Path("systemID") systemID: String, @Path("groupID") groupID: String): Response<WindowActuatorGroup>

    @GET("wasystems/{systemID}/actuators/{actuatorID}")
    suspend fun getWaActuatorSettings(@Path("systemID") systemID: String, @Path("actuatorID") actuatorID: String): Response<WindowActuatorActuatorSettings>

    @GET("wasystems/{systemID}/remotes/{remoteID}")
    suspend fun getWaRemoteSettings(@Path("systemID") systemID: String, @Path("remoteID") remoteID: String): Response<WindowActuatorRemoteSettings>

    @GET("wasystems/{systemID}/hubs/{hubID}")
    suspend fun getWaHubSettings(@Path("systemID") systemID: String, @Path("hubID") hubID: String): Response<WindowActuatorHubSettings>

    /** Changes a device of the system: [kind] is hubs, remotes or actuators. */
    @PUT("wasystems/{systemID}/{kind}/{deviceID}")
    suspend fun updateWaDevice(
        @Path("systemID") systemID: String, @Path("kind") kind: String, @Path("deviceID") deviceID: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    /** The user's notification events for one device of the system (or the system itself): event → on. */
    @GET("wasystems/{systemID}/users/{userID}/notifications/{deviceID}")
    suspend fun getWaNotifications(
        @Path("systemID") systemID: String, @Path("userID") userID: String, @Path("deviceID") deviceID: String
    ): Response<JsonObject>

    @PUT("wasystems/{systemID}/users/{userID}/notifications/{deviceID}")
    suspend fun setWaNotifications(
        @Path("systemID") systemID: String, @Path("userID") userID: String, @Path("deviceID") deviceID: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @GET("wasystems/{systemID}/ota")
    suspend fun getWaOtaStatus(@Path("systemID") systemID: String): Response<OtaStatus>

    /** Has the system's devices install their pending firmware updates. */
    @POST("wasystems/{systemID}/ota")
    suspend fun startWaOta(@Path("systemID") systemID: String, @Body body: JsonObject): Response<OtaStatus>

    @PUT("wasystems/{systemID}/locks/{serialNumber}")
    suspend fun connectLockToWaSystem(@Path("systemID") systemID: String, @Path("serialNumber") serialNumber: String): Response<SuccessResponse>

    @DELETE("wasystems/{systemID}/locks/{serialNumber}")
    suspend fun disconnectLockFromWaSystem(@Path("systemID") systemID: String, @Path("serialNumber") serialNumber: String): Response<SuccessResponse>

    @PUT("wasystems/{systemID}/users/{userID}")
    suspend fun addUserToWaSystem(@Path("systemID") systemID: String, @Path("userID") userID: String, @Body body: JsonObject): Response<JsonObject>

    /** The signed-in user's token for the subscription pages. */
    @GET("users/subscriptions/token")
    suspend fun getSubscriptionAuthToken(): Response<JsonObject>

    /** Whether a subscription can be offered to the user, or for the device with [serialNumber]. */
    @GET("users/subscriptions/availability")
    suspend fun getSubscriptionsAvailability(
        @Query("serialNumber") serialNumber: String?
    ): Response<com.brabefen.luna.ui.premium.SubscriptionsAvailability>

    /** The public key a device (a hub, a camera) found by its serial number encrypts its setup with. */
    @GET("devices/{serialNumber}/publickey")
    suspend fun getDevicePublicKey(@Path("serialNumber") serialNumber: String): Response<PublicKeyData>

    @DELETE("wasystems/{systemID}/users/{userID}")
    suspend fun deleteUserFromWaSystem(@Path("systemID") systemID: String, @Path("userID") userID: String): Response<JsonObject>
    //endregion

    //region Device groups (linked locks)
    /** The groups of the given type that hold the device. */
    @GET("devicegroups")
    suspend fun getDeviceGroups(@Query("deviceId") deviceId: String, @Query("deviceType") deviceType: String,
                                @Query("type") type: String): Response<DualLockGroups>

    @POST("devicegroups")
    suspend fun createDeviceGroup(@Body body: GroupSetInput): Response<DualLockGroup>

    @GET("devicegroups/{groupId}/devices")
    suspend fun getDeviceGroupDevices(@Path("groupId") groupId: String): Response<DualLockDevices>

    @POST("devicegroups/{groupId}/devices")
    suspend fun addDeviceGroupDevices(@Path("groupId") groupId: String, @Body body: DevicesSetInput): Response<DualLockDevices>

    @GET("devicegroups/{groupId}/rules")
    suspend fun getDeviceGroupRules(@Path("groupId") groupId: String): Response<DualLockRule>

    @POST("devicegroups/{groupId}/rules")
    suspend fun addDeviceGroupRules(@Path("groupId") groupId: String, @Body body: RulesSetInput): Response<DualLockRule>

    @DELETE("devicegroups/{groupId}/rules/{ruleId}")
    suspend fun deleteDeviceGroupRule(@Path("groupId") groupId: String, @Path("ruleId") ruleId: String): Response<JsonObject>
    //endregion

    //region Cloud-video subscriptions of locks (answers wrapped in the subscription service's OperationResponse)
    @GET("subscriptions/status")
    suspend fun getSubscriptionStatus(@Query("houseId") houseId: String, @Query("lockId") lockId: String,
                                      @Query("status") status: String): Response<OperationResponse<SubscriptionStatus>>

    @POST("subscriptions/reservations")
    suspend fun reserveSubscription(@Body body: SubscriptionReservationsRequest): Response<OperationResponse<LatestInventoryResponse>>

    @POST("subscriptions/orders")
    suspend fun createSubscriptionOrder(@Body body: SubscriptionCreateOrderRequest): Response<SubscriptionCreateOrderResponse>

    @POST("subscriptions/payments/wechat")
    suspend fun getWechatPayParams(@Body body: PaymentRequest): Response<OperationResponse<WechatPayParams>>

    @POST("subscriptions/payments/alipay")
    suspend fun getAliPayParams(@Body body: PaymentRequest): Response<OperationResponse<AliPayParams>>

    @POST("subscriptions/trades/bytradeno")
    suspend fun getTradeInfoByTradeNo(@Body body: TradeInfoByTradeNoRequest): Response<OperationResponse<List<TradeInfo>>>

    @POST("subscriptions/trades/byinventory")
    suspend fun getTradeInfoByInventoryCode(@Body body: TradeInfoRequest): Response<OperationResponse<List<TradeInfo>>>

    /** The subscriptions of doorbells' cloud video, with who pays each and whether it is paid. */
    @GET("subscriptions/doorbells")
    suspend fun getDoorbellSubscriptions():
        Response<OperationResponse<List<com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellSubscription>>>

    @GET("subscriptions/configs")
    suspend fun getSubscriptionConfigs(@Query("lockId") lockId: String): Response<OperationResponse<List<SubscriptionConfig>>>

    @POST("subscriptions/orders/cancel")
    suspend fun cancelSubscriptionOrder(@Body body: CancelOrderRequest): Response<OperationResponse<TradeInfo>>

    /** The days (yyyy-MM-dd, oldest first) on which the lock's camera left videos in the cloud. */
    @GET("subscriptions/cloudstorage/dates")
    suspend fun getCloudStorageDates(@Query("lockId") lockId: String): Response<OperationResponse<List<String>>>

    /** The videos the lock's camera left in the cloud on [date] (yyyy-MM-dd). */
    @GET("subscriptions/cloudstorage/events")
    suspend fun getCloudStorageEvents(@Query("lockId") lockId: String, @Query("date") date: String):
        Response<OperationResponse<List<com.brabefen.luna.model.subscription.CloudStorageEvent>>>
    //endregion
}
