/*
 * Declares the one contract through which the alarm screens reach hub data; AlarmRepositoryModule
 * binds it to AlarmRepositoryImpl for the whole app. Most calls are suspend functions that return
 * an AuResult, so the outcome comes back as a value that the caller matches as Success or Failure;
 * AlarmDeviceSettingsViewModel does this on each call it makes. The local lookups of stored
 * credentials return a nullable value, and the geofence setters and database writes return
 * nothing. Integration calls are keyed by house, the BLE handshake and setup lookup by serial
 * number, and the other calls by alarm id.
 */
package com.brabefen.luna.alarms.data

import com.brabefen.luna.alarms.data.dto.ActionRequestDto
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmHubTestModeDto
import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.CreateAlarmHubRequest
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.alarms.data.dto.FirmwareUpdateResponse
import com.brabefen.luna.alarms.data.dto.HouseStateDto
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationRequest
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationResponse
import com.brabefen.luna.alarms.data.dto.IntegrationRequest
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.data.dto.RandomCredentialResponse
import com.brabefen.luna.alarms.data.dto.SessionKeyRequest
import com.brabefen.luna.alarms.data.dto.SessionKeyResponse
import com.brabefen.luna.alarms.data.dto.TestAlarmDeviceRequest
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceSettings
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceEntity
import com.brabefen.luna.database.alarm.AlarmEntity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserResponse
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import org.joda.time.DateTimeZone

/**
 * The alarm hubs of the user: the cloud calls on hubs, their devices, areas, users and
 * integrations, and the locally stored alarms, credentials and geofence settings.
 */
interface AlarmRepository {

    /**
     * The answer carries only MessageResponse's single message text, not the hub's new state.
     */
    suspend fun activateAlarm(data: ActionRequestDto, alarmId: String): AuResult<MessageResponse>

    suspend fun addAlarmSecurityArea(alarmId: String, addAlarmSecurityAreaRequest: AddAlarmSecurityAreaRequest): AuResult<SecurityArea>

    /**
     * The request is a raw Gson JsonObject, so the compiler checks none of its fields;
     * updateAlarmUserCredentials takes the same kind of body plus the credential id to overwrite.
     */
    suspend fun addAlarmUserCredentials(credentialsRequest: JsonObject, alarmId: String): AuResult<CredentialsResponse>

    suspend fun addDeviceToHouse(data: AddDeviceToAlarmRequest, alarmId: String): AuResult<AlarmDevice>

    suspend fun checkFirmwareUpdate(alarmId: String): AuResult<FirmwareUpdateResponse>

    suspend fun createAlarmHub(requestData: CreateAlarmHubRequest): AuResult<AlarmHub>

    /**
     * All four integration calls take a house id rather than an alarm id; create and update send
     * the same IntegrationRequest body.
     */
    suspend fun createIntegration(houseId: String, integrationRequest: IntegrationRequest): AuResult<IntegrationsDto>

    suspend fun deleteAlarmDevice(device: AlarmDevice): AuResult<MessageResponse>

    suspend fun deleteAlarmHub(alarmId: String): AuResult<MessageResponse>

    suspend fun deleteAlarmSecurityArea(alarmId: String, areaId: String): AuResult<MessageResponse>

    /**
     * Deleting on the cloud needs both the credential id and its type, while the local delete just
     * below is keyed by alarm and user instead.
     */
    suspend fun deleteAlarmUserCredentials(alarmId: String, credentialsId: String, credentialsType: String): AuResult<MessageResponse>

    suspend fun deleteAlarmUserCredentialsFromDb(alarmId: String, userId: String)

    /**
     * Success carries an Int here, not a MessageResponse as with the other deletes.
     */
    suspend fun deleteIntegration(houseId: String, integrationId: String): AuResult<Int>

    /**
     * The credentials may be null, and getAreasUserHasAccessTo takes the same nullable argument.
     */
    suspend fun getAccessLimitedAlarmDetails(alarmId: String, credentials: CredentialsResponse?): AuResult<AlarmHub>

    /**
     * The forceFresh flag is passed through as given; getAlarmHubDetails defaults it to false, and
     * AlarmDeviceSettingsViewModel passes true when it refreshes a hub.
     */
    suspend fun getAlarmDeviceDetails(alarmId: String, deviceId: String, forceFresh: Boolean): AuResult<AlarmDevice>

    suspend fun getAlarmGeoFenceLocation(alarmId: String): AlarmGeoFenceEntity?

    suspend fun getAlarmHubDetails(alarmId: String, forceFresh: Boolean = false): AuResult<AlarmHub>

    suspend fun getAlarmHubSecurityAreas(alarmId: String): AuResult<List<SecurityArea>>

    suspend fun getAlarmNetworkInformation(alarmId: String): AuResult<NetworkInformationResponse>

    suspend fun getAlarmSecurityArea(alarmId: String, areaId: String): AuResult<SecurityArea>

    suspend fun getAlarmUserCredentials(alarmId: String, userId: String): AuResult<CredentialsResponse>

    /**
     * This is not a suspend function and it may return null, so callers can use it outside a
     * coroutine but must handle a missing entry; an overload looks the credentials up by
     * credential id alone.
     */
    fun getAlarmUserCredentialsFromDb(alarmId: String, userId: String): CredentialsResponse?

    fun getAlarmUserCredentialsFromDb(credentialId: String): CredentialsResponse?

    suspend fun getAllAlarmDevices(alarmId: String): AuResult<List<AlarmDevice>>

    /**
     * The call suspends only to obtain the Flow; the caller then collects it, and each emission is
     * a whole list of AlarmEntity.
     */
    suspend fun getAllAlarmsFromLocalDb(): Flow<List<AlarmEntity>>

    suspend fun getAreasUserHasAccessTo(alarmId: String, credentials: CredentialsResponse?): AuResult<List<SecurityArea>>

    suspend fun getDeviceSetupBySerialNumber(serialNumber: String): AuResult<DeviceSetupResponse>

    suspend fun getDynamicBannerMessages(alarmId: String): AuResult<DynamicBannerMessages>

    suspend fun getHouseInfo(houseId: String): AuResult<UserHouse>

    /**
     * Success may carry null, so a successful call does not by itself mean the house has a state
     * to show.
     */
    suspend fun getHouseState(houseId: String): AuResult<HouseStateDto?>

    suspend fun getIntegrations(houseId: String): AuResult<List<IntegrationsDto>>

    suspend fun getRandomCredentialByAlarmId(alarmId: String, userId: String): AuResult<RandomCredentialResponse>

    /**
     * Keyed by serial number, like initiateBLECommunication, whose request sends rand1 and rand2
     * and whose response returns the packet for the hub.
     */
    suspend fun getSessionKey(deviceBleResponse: SessionKeyRequest, serialNumber: String): AuResult<SessionKeyResponse>

    suspend fun getUserAlarms(): AuResult<List<AlarmHub>>

    suspend fun initiateBLECommunication(data: InitiateBLECommunicationRequest, serialNumber: String): AuResult<InitiateBLECommunicationResponse>

    /**
     * The area and the access rule are optional here, and the invitee gets the given alarm code.
     */
    suspend fun inviteUnverifiedUserToAlarm(securityArea: SecurityArea?, accessRule: Rule?, alarm: AlarmHub, invitee: User, alarmCode: String ): AuResult<AddUnverifiedUserResponse>

    /**
     * Unlike the unverified invite, this one takes ids and names rather than model objects, plus
     * the alarm's time zone.
     */
    suspend fun inviteUserToAlarmHub(invitedUserId: String, invitedUserName: String, deviceId: String, accessLevel: String, accessRule: Rule?, securityArea: SecurityArea?, alarmTimeZone: DateTimeZone ): AuResult<MessageResponse>

    suspend fun saveAlarmGeoFenceSettings(alarmGeoFenceSettings: AlarmGeoFenceSettings)

    suspend fun saveAlarmUserCredentialsToDatabaseAsync(userCredentials: CredentialsResponse)

    suspend fun safeDeleteSecurityArea(alarmId: String, areaId: String): AuResult<MessageResponse>

    /**
     * Success may carry null in place of the test mode DTO.
     */
    suspend fun setAlarmHubTestMode(alarmId: String, enabled: Boolean): AuResult<AlarmHubTestModeDto?>

    suspend fun testAlarmDevice(data: TestAlarmDeviceRequest, alarmId: String, deviceId: String): AuResult<MessageResponse>

    suspend fun triggerFirmwareUpdate(alarmId: String): AuResult<MessageResponse>

    /**
     * Takes two requests: the arm state itself and an UpdateAlarmStateRequest sent alongside it.
     */
    suspend fun updateAlarmArmState(alarmId: String, armState: ArmStateRequest, updateAlarmArmStateRequest: UpdateAlarmStateRequest): AuResult<ArmStateResponse>

    /**
     * AlarmDeviceSettingsViewModel saves a key fob's area through this id-based overload with the
     * body {"areaIDs": [areaId]}; the overload below takes the device object instead.
     */
    suspend fun updateAlarmDevice(alarmId: String, deviceId: String, updatedProperties: JsonObject): AuResult<AlarmDevice>

    suspend fun updateAlarmDevice(device: AlarmDevice, updatedProperties: JsonObject): AuResult<AlarmDevice>

    suspend fun updateAlarmGeoFenceAreas(alarmId: String, areas: List<String>)

    suspend fun updateAlarmGeoFenceArmReminder(alarmId: String, value: Boolean)

    suspend fun updateAlarmGeoFenceDisarmReminder(alarmId: String, value: Boolean)

    suspend fun updateAlarmGeoFenceLocation(alarmId: String, latitude: Double, longitude: Double)

    /**
     * AlarmDeviceSettingsViewModel calls this with a one-key body such as {"sirenVolume": "<volume
     * name>"} and uses only success or failure from the answer.
     */
    suspend fun updateAlarmHub(alarmHub: AlarmHub, updatedProperties: JsonObject): AuResult<AlarmDevice>

    suspend fun updateAlarmSecurityArea(alarmId: String, areaId: String, updatedProperties: JsonObject): AuResult<SecurityArea>

    suspend fun updateAlarmUserCredentials(credentialsRequest: JsonObject, alarmId: String, credentialId: String): AuResult<CredentialsResponse>

    suspend fun updateIntegration(houseId: String, integrationId: String, integrationRequest: IntegrationRequest): AuResult<MessageResponse>
}
