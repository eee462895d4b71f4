/*
 * Declares the Retrofit service for the cloud REST api. Each suspend method maps one HTTP verb and
 * path; {placeholders} are filled from @Path arguments, and the query string is built from @Query
 * and @QueryMap. Most methods return Response<T>, so a non-2xx status comes back as data rather
 * than an exception. Such a Response can be passed to ApiResponse.create, or produced inside wrap,
 * to become a success, empty or error result. Paths that begin with a slash resolve against the
 * host root of the base URL, while the others are appended to its path. Some methods pin the
 * server api version through an accept-version header, either fixed or passed per call.
 */
package com.quabevan.network

import com.brabefen.luna.doorpositionsensors.model.AssociateDoorPositionSensorWithDeviceRequest
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResponse
import com.quabevan.ble.connection.TimeZoneOffsets
import com.quabevan.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.quabevan.ble.connection.synchronizers.KeypadFirmwareUpdateInfoResponse
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.model.CreateHouseResponse
import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.AccessTokenResponse
import com.quabevan.model.data.AddLockToHouseParams
import com.quabevan.model.data.HouseData
import com.quabevan.model.data.HouseUserData
import com.quabevan.model.data.LockInfoResponse
import com.quabevan.model.data.RemoveUserResponse
import com.quabevan.model.data.UserData
import com.quabevan.model.data.capabilities.AllCapabilities
import com.quabevan.model.data.credentials.CreateUnverifiedUserPinTypeCredentialRequestBody
import com.quabevan.model.data.credentials.CredentialData
import com.quabevan.model.data.credentials.UpdateCredentialRequestBody
import com.quabevan.model.data.manageduser.ManagedUserData
import com.quabevan.network.model.AccessTokenParams
import com.quabevan.network.model.BeginSecureConnectionResponse
import com.quabevan.network.model.CreateHouseParams
import com.quabevan.network.model.FactoryResetResponse
import com.quabevan.network.model.FinalizeSecureConnectionResponse
import com.quabevan.network.model.InitiateBLECommunicationRequest
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyRequest
import com.quabevan.network.model.SessionKeyResponse
import com.quabevan.network.model.alarm.AlarmHubEntity
import com.quabevan.network.model.credential.GetOrGenerateCredentialAndSlotForUserResponse
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorFirmwareUpdateResponse
import com.quabevan.network.model.keypad.AssociateKeypadToLockModel
import com.quabevan.network.model.keypad.GetKeypadResponseBody
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.keypad.KeypadHandshakeKeysResponse
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchParams
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The aa ecosystem REST api description
 */
internal interface BrabeFenRESTApi {

    //region Session

    /**
     * Exchanges the given parameters for an access token.
     */
    @POST("homins/token")
    suspend fun exchangeAccessToken(@Body body: AccessTokenParams): Response<AccessTokenResponse>

    /**
     * Retrieves data required to create a device-specific session with the api
     */
    @PUT("/ble/sessionkey/{serialNumber}")
    suspend fun getSessionKey(
        @Body data: SessionKeyRequest,
        @Path("serialNumber") serialNumber: String
    ): Response<SessionKeyResponse>

    /**
     * Initiates BLE communication with a device identified by its serial number
     */
    @PUT("/ble/initiatecomm/{serialNumber}")
    suspend fun initiateBLECommunication(
        @Body data: InitiateBLECommunicationRequest,
        @Path("serialNumber") serialNumber: String
    ): Response<InitiateBLECommunicationResponse>
    //endregion

    //region BLE lock
    /**
     * Initiates secure connection between the api and a lock.
     */
    @PUT("locks/initiatecomm/{lockID}")
    suspend fun beginSecureConnectionAndWait(@Path("lockID") lockID: String,
                                             @Query("intent") intent: String?,
                                             @Body body: Map<String, String>
    ): BeginSecureConnectionResponse

    /**
     * The fixed accept-version header is sent on every call of this method and selects the
     * endpoint version, so changing it can change the JSON that is decoded into LockEntity.
     */
    @GET("locks/{lockID}")
    @Headers("accept-version:2.0.0")
    suspend fun getLockData(@Path("lockID") lockID: String): Response<LockEntity>

    /**
     * The body is a free-form JsonObject, so the caller decides which fields are sent; the reply
     * is decoded as a LockEntity.
     */
    @PUT("locks/{lockID}")
    suspend fun updateLockData(@Path("lockID") lockID: String,
                               @Body body: JsonObject
    ): Response<LockEntity>

    /**
     * The reply is kept as a raw JsonObject tree, so callers must pick out and parse the fields
     * they need themselves.
     */
    @GET("users/locks/mine")
    suspend fun getLocksData(): Response<JsonObject>

    /**
     * Both timestamps are seconds and are written into the path as plain numbers, e.g. lockID
     * "L1", old 100, new 160 gives locks/timeadjustment/L1/100/160.
     */
    @PUT("locks/timeadjustment/{lockID}/{oldTimestamp}/{newTimestamp}")
    suspend fun putDidUpdateLockTime(
        @Path("lockID") lockID: String,
        @Path("oldTimestamp") oldTimestampSecs: Long,
        @Path("newTimestamp") newTimestampSecs: Long
    ): Response<JsonObject>


    @GET("locks/{lockID}/firmware/{chip}/{version}")
    @Streaming
    suspend fun getLockFirmwareBinary(
        @Path("lockID") lockId: String,
        @Path("chip") chipset: String,
        @Path("version") updateVersion: String
    ): Response<ResponseBody>

    /**
     * The trailing slash stays in the URL, and each map entry becomes one URL-encoded query
     * parameter, e.g. mapOf("a" to "1") gives locks/L1/firmware/?a=1.
     */
    @GET("locks/{lockID}/firmware/")
    suspend fun getLockFirmwareUpdateInfo(
        @Path("lockID") lockId: String,
        @QueryMap chipsetAndVersion: Map<String, @JvmSuppressWildcards String>,
    ): Response<FirmwareUpdateInfoResponse>

    /**
     * Reports the result of an offline key update on a lock.
     */
    @PUT("locks/{lockID}/offlinekeys/{action}")
    suspend fun putDidUpdateOfflineKeyAndWait(
        @Path("lockID") lockID: String?,
        @Path("action") action: String?,
        @Body key: OfflineKey?,
    ): Response<JsonObject>

    /**
     * Acknowledges a lock parameter update
     */
    @PUT("locks/acknowledgeparamupdate/{lockID}")
    suspend fun putDidWriteLockParameters(
        @Path("lockID") lockID: String,
        @Body paramMap: Map<String, Long>
    ): Response<ResponseBody>

    /**
     * Finalizes last secure connection and waits for response.
     */
    @PUT("locks/getlockrands/{lockID}")
    suspend fun finalizeSecureConnectionAndWait(@Path("lockID") lockID: String,
                                                 @Body body: Map<String, String>
    ): FinalizeSecureConnectionResponse


    /**
     * The path is relative, so it is appended to the base URL's path, unlike the leading-slash
     * /locks used by addLockToHouse.
     */
    @POST("locks/advertising-lockids-match")
    suspend fun advertisingLockIdsMatch(@Body body: AdvertisingLockIdsMatchParams): Response<AdvertisingLockIdsMatchResponse>

    /**
     * The leading slash resolves against the host root and drops any path in the base URL. HTTP
     * header names are case-insensitive, so Accept-Version here is the same header as
     * getLockData's accept-version.
     */
    @POST("/locks")
    @Headers("Accept-Version:2.0.0")
    suspend fun addLockToHouse(@Body body: AddLockToHouseParams):
            Response<LockInfoResponse>
    //endregion


    //region BLE keypad

    @GET("keypads/{keypadID}/{lockID}/offlinekey")
    suspend fun getKeypadKeys(@Path("keypadID") keypadId: String, @Path("lockID") lockId: String):
            Response<KeypadHandshakeKeysResponse>

    /**
     * Streamed download of the keypad firmware; note that the segment order keypads/firmware/{id}
     * differs from the update-info path keypads/{id}/firmware, so these are separate endpoints.
     */
    @GET("keypads/firmware/{keypadID}/{version}")
    @Streaming
    suspend fun getKeypadFirmwareBinary(
        @Path("keypadID") keypadId: String,
        @Path("version") currentVersion: String
    ): Response<ResponseBody>

    /**
     * Returns the update information for the keypad's current version; a non-2xx status stays in
     * the Response instead of throwing.
     */
    @GET("keypads/{keypadID}/firmware/{version}")
    suspend fun getKeypadFirmwareUpdateInfo(
        @Path("keypadID") keypadId: String,
        @Path("version") currentVersion: String
    ): Response<KeypadFirmwareUpdateInfoResponse>

    /**
     * Get keypad entity given an ID.
     */
    @GET("/keypads/{keypadId}")
    suspend fun getKeypadInfo(@Path("keypadId") keypadId: String):
            Response<GetKeypadResponseBody>

    /**
     * Get keypad entity given the keypad ID.
     */
    @GET("/keypads/{keypadId}")
    suspend fun getRawKeypadInfo(@Path("keypadId") keypadId: String): Response<KeypadEntity>
    //endregion

    //region Alarm
    @GET("/alarms/{alarmID}")
    suspend fun getAlarmHubDetails(
        @Path("alarmID") alarmId: String,
        @Query("forceFresh") forceFresh: Boolean
    ): Response<AlarmHubEntity>
    //endregion

    //region Doorpositionsensor

    @GET("doorpositionsensors/{dpsID}/get-firmware/{version}")
    @Streaming
    suspend fun getDoorPositionSensorFirmwareBinary(
        @Path("dpsID") dpsId: String,
        @Path("version") version: String
    ): Response<ResponseBody>

    /**
     * Pairs with getDoorPositionSensorFirmwareBinary: this one hits latest-firmware for the info,
     * and the binary comes from get-firmware with the same id and version.
     */
    @GET("doorpositionsensors/{dpsID}/latest-firmware/{version}")
    suspend fun getDoorPositionSensorFirmwareUpdateInfo(
        @Path("dpsID") dpsId: String,
        @Path("version") version: String
    ): Response<DoorPositionSensorFirmwareUpdateResponse>

    /**
     * Get a door position sensor's entity given an ID.
     */
    @GET("/doorpositionsensors/{dpsID}")
    suspend fun getDoorPositionSensorInfo(@Path("dpsID") dpsId: String):
            Response<DoorPositionSensorEntity>

    /** Changes the sensor's settings (its opening mode), sent as {"settings": {...}}. */
    @PUT("doorpositionsensors/{dpsID}")
    suspend fun updateDoorPositionSensor(@Path("dpsID") dpsId: String, @Body body: JsonObject): Response<Unit>

    /** Sets the sensor up on a lock: the cloud keeps it on the lock and answers it with its new id. */
    @POST("doorpositionsensors")
    suspend fun associateDoorPositionSensor(@Body body: AssociateDoorPositionSensorWithDeviceRequest): Response<DoorPositionSensorResponse>

    /** Resets the sensor: the cloud forgets it, so it can be set up again. */
    @DELETE("doorpositionsensors/{dpsID}")
    suspend fun deleteDoorPositionSensor(@Path("dpsID") dpsId: String): Response<Unit>

    //endregion

    //region Keypad Association
    /**
     * Associates a keypad with a lock.
     */
    @POST("keypads")
    suspend fun associateKeypadToLockCoroutine(@Body body: JsonObject): Response<AssociateKeypadToLockModel>

    /** Takes the keypad off the lock it was associated with (a keypad setup that is given up). */
    @DELETE("keypads/{keypadID}")
    suspend fun deleteKeypad(@Path("keypadID") keypadId: String): Response<Unit>


    //endregion

    //region Credentials

    /**
     * Get the credentials of the given lock, optionally filtered by type.
     */
    @GET("/locks/{lockID}/credentials")
    suspend fun getCredentials(
        @Path("lockID") lockId: String,
        @Query("type") type: Credential.Type?
    ): Response<Map<Credential.State, List<CredentialData>>>

    /**
     * Get or generate the credential that the given user has for the given lock.
     */
    @GET("/locks/{lockID}/users/{otherUserID}/credential")
    suspend fun getOrGenerateCredentialForUser(
        @Path("lockID") lockId: String,
        @Path("otherUserID") otherUserId: String,
        @Query("type") type: Credential.Type
    ): Response<GetOrGenerateCredentialAndSlotForUserResponse>

    /**
     * The request body is serialized as JSON, and the created credential comes back decoded as
     * CredentialData.
     */
    @POST("unverifiedusers")
    suspend fun createUnverifiedPinTypeCredential(
        @Body body: CreateUnverifiedUserPinTypeCredentialRequestBody
    ): Response<CredentialData>

    /**
     * The reply has the same map shape as getCredentials, with credential lists grouped under
     * their Credential.State.
     */
    @PUT("/locks/{lockID}/users/{otherUserID}/credentials")
    suspend fun updateCredential(
        @Path("lockID") lockId: String,
        @Path("otherUserID") otherUserId: String,
        @Body update: UpdateCredentialRequestBody
    ): Response<Map<Credential.State, List<CredentialData>>>

    /**
     * The body is decoded with no fixed type, so callers only get the status and an untyped value.
     */
    @DELETE("rules/{ruleID}/{userID}")
    suspend fun removeUserFromRule(
        @Path("ruleID") ruleID: String,
        @Path("userID") userID: String
    ): Response<Any>

    @PUT("locks/adduser/{lockID}/{otherUserID}/{type}")
    suspend fun addUserToLock(
        @Path("otherUserID") userID: String?,
        @Path("lockID") lockID: String?,
        @Path("type") type: String?,
        @Body body: Map<String, @JvmSuppressWildcards String>
    ): Response<JsonObject>

    /**
     * Posts the rule as a free-form JsonObject for this lock and user pair; the reply is kept as
     * raw JSON.
     */
    @POST("rules/rulewithuser/{lockID}/{userID}")
    suspend fun createRuleForLockUser(
        @Path("lockID") lockID: String,
        @Path("userID") userID: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * The new time zone goes out as a JsonObject, and the reply is decoded into TimeZoneOffsets.
     */
    @PUT("locks/{lockID}/timezone")
    suspend fun updateLockTimeZone(
        @Path("lockID") lockID: String,
        @Body body: JsonObject
    ): Response<TimeZoneOffsets>

    /**
     * Takes no arguments; the user is identified only by the request itself, not by any path or
     * query value.
     */
    @GET("users/me")
    suspend fun getCurrentUser(): Response<UserData>

    /**
     * The leading slash resolves against the host root; the reply is a JSON array decoded into a
     * list of AlarmHubEntity.
     */
    @GET("/users/alarms/mine")
    suspend fun getUserAlarms(): Response<List<AlarmHubEntity>>

    /**
     * The fixed query is kept in the relative URL, e.g. lockID "L1" gives DELETE locks/L1?soft=1.
     * This query is the only difference from hardFactoryReset.
     */
    @DELETE("locks/{lockID}?soft=1")
    suspend fun softFactoryReset(@Path("lockID") lockID: String):
            Response<FactoryResetResponse>

    /**
     * Same path as softFactoryReset but without ?soft=1.
     */
    @DELETE("locks/{lockID}")
    suspend fun hardFactoryReset(@Path("lockID") lockID: String):
            Response<FactoryResetResponse>

    /**
     * Response<Void?> means a success carries no usable body: body() gives null, and only the
     * status matters.
     */
    @POST("locks/log/{lockID}/lockdata")
    suspend fun postLockEventDataAndWait(
        @Path("lockID") lockID: String?,
        @Body json: JsonObject?
    ): Response<Void?>

    /**
     * Path values are bound by name, so the argument order does not need to match the
     * locks/{lockID}/{userID} template.
     */
    @DELETE("locks/{lockID}/{userID}")
    suspend fun removeUserFromLock(
        @Path("userID") userID: String?,
        @Path("lockID") lockID: String?
    ): Response<JsonObject>

    @DELETE("houses/{houseID}/{userID}")
    suspend fun removeUserFromHouse(
        @Path("userID") userID: String,
        @Path("houseID") houseID: String
    ): Response<RemoveUserResponse>

    /**
     * The reply is a JSON array decoded into a list of HouseData.
     */
    @GET("users/houses/mine")
    suspend fun getHousesData(): Response<List<HouseData>>

    @GET("houses/{houseID}/activities")
    suspend fun getHouseActivities(
        @Header("accept-version") version: String,
        @Path("houseID") houseID: String,
        @Query("end") end: String?,
        @Query("supportmulticredential") supportMultiCredential: Boolean?
    ): Response<JsonObject>

    /**
     * The fixed mergeDuplicates=true query is always sent, and the map entries are appended after
     * it. The reply maps each string key to a list of HouseUserData.
     */
    @GET("/houses/{houseID}/guestlist?mergeDuplicates=true")
    suspend fun getHouseGuestListMap(
        @Path("houseID") houseID: String,
        @QueryMap additionalIconTypes: Map<String, String>?
    ): Response<Map<String, List<HouseUserData>>>

    /**
     * deviceType is followed by each identifier map entry, e.g. deviceType "X" and mapOf("k" to
     * "v") gives devices/capabilities?deviceType=X&k=v.
     */
    @GET("devices/capabilities")
    suspend fun getDeviceCapabilities(
        @Query("deviceType") deviceType: String,
        @QueryMap deviceIdentifierQuery: Map<String, String>
    ): Response<AllCapabilities>



    /**
     * The map is serialized as a flat JSON object of string fields; the reply is kept as raw JSON.
     */
    @PUT("locks/usage/{lockID}")
    suspend fun logLockOperation(
        @Path("lockID") lockID: String,
        @Body body: Map<String, String>
    )
            : Response<JsonObject>

    /**
     * Looks up another user by ID and decodes the reply as UserData, the same type that
     * getCurrentUser returns.
     */
    @GET("users/{userID}")
    suspend fun getUserData(@Path("userID") userID: String): Response<UserData>

    /**
     * Single house by ID; it uses the same HouseData type that getHousesData returns in a list.
     */
    @GET("houses/{houseID}")
    suspend fun getHouseData(@Path("houseID") houseID: String): Response<HouseData>


    /**
     * The leading slash resolves against the host root of the base URL; the body goes out as JSON.
     */
    @POST("/houses")
    suspend fun createHouse(@Body body: CreateHouseParams): Response<CreateHouseResponse>

    /**
     * Both IDs are path segments under the house; the reply is decoded into ManagedUserData.
     */
    @GET("houses/{houseId}/manageduser/{userId}")
    suspend fun getUserAccessibleDevices(
        @Path("houseId") houseId: String,
        @Path("userId") userId: String
    ): Response<ManagedUserData>

    /**
     * Shares the locks/{lockID}/... prefix with removeUserFromLock, but it uses PUT and adds a
     * {type} segment, so the server treats it as a different route.
     */
    @PUT("locks/{lockID}/{otherUserId}/{type}")
    suspend fun changeUserAccessTypeForLock(
        @Path("lockID") lockID: String,
        @Path("otherUserId") userID: String,
        @Path("type") type: String,
        @Body jsonObject: JsonObject
    ): Response<JsonObject>

}
