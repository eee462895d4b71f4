/*
 * Moves alarm-hub data between the remote API and three local DAOs. The API is reached through
 * BrabeFenAPIClientWrapper and answers with AuResult values; the DAOs hold alarms, user
 * credentials and geofence settings. Most overrides forward one call unchanged. The composite ones
 * narrow a hub or its security areas to what a credential may disarm, turn a schedule Rule into
 * the rrule or rdate fields of an invitation, and remove key fob credentials and devices before
 * deleting a security area. A house refresh fetches each hub, writes it to the alarm table and
 * re-reads it, so callers get the stored copy. Non-suspend callers use runBlocking wrappers that
 * block the calling thread, and RxJava callers use rxSingle bridges.
 */
package com.brabefen.luna.alarms.data

import android.annotation.SuppressLint
import com.brabefen.luna.alarms.data.dto.ActionRequestDto
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmAccessSchedule
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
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
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceDao
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.alarm.AlarmDao
import com.brabefen.luna.database.alarm.AlarmEntity
import com.brabefen.luna.database.alarm.AlarmUserCredentialsDao
import com.brabefen.luna.database.alarm.AlarmUserCredentialsEntity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserRequest
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserResponse
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.DeviceOptions
import com.brabefen.luna.ui.settings.accessManagement.model.InviteUserToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceAccessOptions
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceType
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Remote calls go through apiClient, while local state lives only in the three DAOs.
 * houseRepository is used solely by updateAlarmInfoOfHouse, to drive the per-hub refresh.
 */
class AlarmRepositoryImpl @Inject constructor(
  private val alarmDao: AlarmDao,
  private val alarmUserCredentialsDao: AlarmUserCredentialsDao,
  private val alarmGeoFenceDao: AlarmGeoFenceDao,
  private val apiClient: BrabeFenAPIClientWrapper,
  private val houseRepository: HouseRepository
) : AlarmRepository {

  companion object {
    /**
     * In this class only deleteAlarmUserCredentialsFromDb writes to this logger.
     */
    private val logger = LoggerFactory.getLogger(AlarmRepositoryImpl::class.java)
  }

  /**
   * The parameter order differs from the API client's, which takes alarmId first, so callers must
   * not assume the two signatures line up.
   */
  override suspend fun activateAlarm(data: ActionRequestDto, alarmId: String): AuResult<MessageResponse> {
    return apiClient.activateAlarm(alarmId, data)
  }

  override suspend fun addAlarmSecurityArea(alarmId: String, addAlarmSecurityAreaRequest: AddAlarmSecurityAreaRequest): AuResult<SecurityArea> {
    return apiClient.addAlarmSecurityArea(alarmId, addAlarmSecurityAreaRequest)
  }

  override suspend fun addAlarmUserCredentials(credentialsRequest: JsonObject, alarmId: String): AuResult<CredentialsResponse> {
    return apiClient.addAlarmUserCredentials(credentialsRequest, alarmId)
  }

  /**
   * Despite the name, the request goes to the API client's addDeviceToAlarm for the given alarmId.
   */
  override suspend fun addDeviceToHouse(data: AddDeviceToAlarmRequest, alarmId: String): AuResult<AlarmDevice> {
    return apiClient.addDeviceToAlarm(data, alarmId)
  }

  override suspend fun checkFirmwareUpdate(alarmId: String): AuResult<FirmwareUpdateResponse> {
    return apiClient.checkFirmwareUpdate(alarmId)
  }

  override suspend fun createAlarmHub(requestData: CreateAlarmHubRequest): AuResult<AlarmHub> {
    return apiClient.createAlarmHub(requestData)
  }

  override suspend fun createIntegration(houseId: String, integrationRequest: IntegrationRequest): AuResult<IntegrationsDto> {
    return apiClient.createIntegration(houseId, integrationRequest)
  }

  override suspend fun deleteAlarmDevice(device: AlarmDevice): AuResult<MessageResponse> {
    return apiClient.deleteAlarmDevice(device)
  }

  override suspend fun deleteAlarmHub(alarmId: String): AuResult<MessageResponse> {
    return apiClient.deleteAlarmHub(alarmId)
  }

  override suspend fun deleteAlarmSecurityArea(alarmId: String, areaId: String): AuResult<MessageResponse> {
    return apiClient.deleteAlarmSecurityArea(alarmId, areaId)
  }

  override suspend fun deleteAlarmUserCredentials(alarmId: String, credentialsId: String, credentialsType: String): AuResult<MessageResponse> {
    return apiClient.deleteAlarmUserCredentials(alarmId, credentialsId, credentialsType)
  }

  /**
   * Removes only the locally cached credentials row for this alarm and user. The server-side
   * credentials are untouched; deleteAlarmUserCredentials handles those.
   */
  override suspend fun deleteAlarmUserCredentialsFromDb(alarmId: String, userId: String) {
    logger.info("deleteAlarmUserCredentialsFromDb, $alarmId - delete user: $userId")
    alarmUserCredentialsDao.deleteCredentials(alarmId, userId)
  }

  /**
   * Unlike most deletions here, the success value is an Int rather than a MessageResponse.
   */
  override suspend fun deleteIntegration(houseId: String, integrationId: String): AuResult<Int> {
    return apiClient.deleteIntegration(houseId, integrationId)
  }

  /**
   * A null credentials object fails at once without any network call. Otherwise the hub is fetched
   * without forcing fresh data. If the credentials grant every security area, the hub is returned
   * as fetched. If not, the hub is narrowed with withAreas using the credentials' areaDisarm list,
   * so the disarm list, not the arm list, decides what the user sees.
   */
  override suspend fun getAccessLimitedAlarmDetails(alarmId: String, credentials: CredentialsResponse?): AuResult<AlarmHub> {
    if (credentials == null) {
      return AuResult.Failure(Exception("Can't get access limited alarm hub for: $alarmId"))
    }

    val alarmResponse = apiClient.getAlarmHubDetails(alarmId, false)
    if (alarmResponse is AuResult.Success) {
      val alarmHub = alarmResponse.value
      val alarmDevices = credentials.areaDisarm
      return if (credentials.hasAccessToAllSecurityAreas()) {
        AuResult.Success(alarmHub)
      } else {
        AuResult.Success(alarmHub.withAreas(alarmDevices))
      }
    } else {
      // The underlying failure from the API client is replaced by a generic exception, so its
      // cause does not reach the caller.
      return AuResult.Failure(Exception("Error getting details for alarm $alarmId"))
    }
  }

  override suspend fun getAlarmDeviceDetails(alarmId: String, deviceId: String, forceFresh: Boolean): AuResult<AlarmDevice> {
    return apiClient.getAlarmDeviceDetails(alarmId, deviceId, forceFresh)
  }

  /**
   * Purely local: the answer is whatever the geofence DAO has stored for this alarm, or null when
   * it returns no row.
   */
  override suspend fun getAlarmGeoFenceLocation(alarmId: String): AlarmGeoFenceEntity? {
    return alarmGeoFenceDao.getAlarmGeoFenceById(alarmId)
  }

  override suspend fun getAlarmHubDetails(alarmId: String, forceFresh: Boolean): AuResult<AlarmHub> {
    return apiClient.getAlarmHubDetails(alarmId, forceFresh)
  }

  override suspend fun getAlarmHubSecurityAreas(alarmId: String): AuResult<List<SecurityArea>> {
    return apiClient.getAlarmHubSecurityAreas(alarmId)
  }

  /**
   * Bridges the suspend call into an RxJava Single. An AuResult.Failure becomes an empty list, so
   * subscribers cannot tell a failed request from a hub with no security areas.
   */
  fun getAlarmHubSecurityAreasRx(alarmId: String): Single<List<SecurityArea>> {
    return rxSingle { getAlarmHubSecurityAreas(alarmId) }.map {
      when (it) {
        is AuResult.Failure -> listOf()
        is AuResult.Success -> it.value
      }
    }
  }

  override suspend fun getAlarmNetworkInformation(alarmId: String): AuResult<NetworkInformationResponse> {
    return apiClient.getAlarmNetworkInformation(alarmId)
  }

  override suspend fun getAlarmSecurityArea(alarmId: String, areaId: String): AuResult<SecurityArea> {
    return apiClient.getAlarmSecurityArea(alarmId, areaId)
  }

  /**
   * Blocks the calling thread until the local credentials lookup finishes. The argument is a
   * credential id, not an alarm or user id. The result is null when no row exists or the stored
   * credentials carry no rules.
   */
  fun getAlarmUserAccessScheduleFromDb(credentialsId: String): AlarmAccessSchedule? {
    return runBlocking { getCredentialAccessSchedule(credentialsId) }
  }

  override suspend fun getAlarmUserCredentials(alarmId: String, userId: String): AuResult<CredentialsResponse> {
    return apiClient.getAlarmUserCredentials(alarmId, userId)
  }

  /**
   * Blocking local lookup keyed by alarm and user. It returns null when no credentials row matches
   * and never contacts the server.
   */
  override fun getAlarmUserCredentialsFromDb(alarmId: String, userId: String): CredentialsResponse? {
    return runBlocking { getCredentialsFromDbSuspend(alarmId, userId) }
  }

  /**
   * Same as the overload above, but keyed by the credential's own id.
   */
  override fun getAlarmUserCredentialsFromDb(credentialId: String): CredentialsResponse? {
    return runBlocking { getCredentialsByIdFromDbSuspend(credentialId) }
  }

  override suspend fun getAllAlarmDevices(alarmId: String): AuResult<List<AlarmDevice>> {
    return apiClient.getAllAlarmDevices(alarmId)
  }

  /**
   * Returns the DAO's Flow directly, so suspending here does not wait for any data; rows arrive as
   * the flow is collected.
   */
  override suspend fun getAllAlarmsFromLocalDb(): Flow<List<AlarmEntity>> {
    return alarmDao.getAllAlarms()
  }

  /**
   * As in getAccessLimitedAlarmDetails, null credentials fail without a network call, and
   * full-access credentials return every area. Otherwise an area is kept only if its areaId
   * appears in areaDisarm. For example, areas A, B and C with areaDisarm [B] give [B]. Ids in
   * areaDisarm that the hub does not have are simply ignored.
   */
  override suspend fun getAreasUserHasAccessTo(alarmId: String, credentials: CredentialsResponse?): AuResult<List<SecurityArea>> {
    if (credentials == null) return AuResult.Failure(Exception("No credentials provided to limit area access"))

    val areaResponse = apiClient.getAlarmHubSecurityAreas(alarmId)
    if (areaResponse is AuResult.Success) {
      val areas = areaResponse.value
      val areaIds = credentials.areaDisarm
      return if (credentials.hasAccessToAllSecurityAreas()) {
        AuResult.Success(areas)
      } else {
        AuResult.Success(areas.filter { areaIds.contains(it.areaId) })
      }
    } else {
      // The original failure is discarded in favour of this message.
      return AuResult.Failure(Exception("Error getting areas for alarm $alarmId"))
    }
  }

  override suspend fun getDeviceSetupBySerialNumber(serialNumber: String): AuResult<DeviceSetupResponse> {
    return apiClient.getDeviceSetupBySerialNumber(serialNumber)
  }

  override suspend fun getDynamicBannerMessages(alarmId: String): AuResult<DynamicBannerMessages> {
    return apiClient.getDynamicBannerMessages(alarmId)
  }

  override suspend fun getHouseInfo(houseId: String): AuResult<UserHouse> {
    return apiClient.getHouseInfo(houseId)
  }

  /**
   * A success may still carry a null HouseStateDto, so callers must check the value as well as the
   * result type.
   */
  override suspend fun getHouseState(houseId: String): AuResult<HouseStateDto?> {
    return apiClient.getHouseState(houseId)
  }

  override suspend fun getIntegrations(houseId: String): AuResult<List<IntegrationsDto>> {
    return apiClient.getIntegrations(houseId)
  }

  override suspend fun getRandomCredentialByAlarmId(alarmId: String, userId: String): AuResult<RandomCredentialResponse> {
    return apiClient.getRandomCredentialByAlarmId(alarmId, userId)
  }

  @SuppressLint("CheckResult")
  override suspend fun getSessionKey(deviceBleResponse: SessionKeyRequest, serialNumber: String): AuResult<SessionKeyResponse> {
    return apiClient.getSessionKey(deviceBleResponse, serialNumber)
  }

  override suspend fun getUserAlarms(): AuResult<List<AlarmHub>> {
    return apiClient.getUserAlarms()
  }

  override suspend fun initiateBLECommunication(data: InitiateBLECommunicationRequest, serialNumber: String): AuResult<InitiateBLECommunicationResponse> {
    return apiClient.initiateBLECommunication(data, serialNumber)
  }

  /**
   * Builds an invitation for a user who is identified by name and alarm code rather than by an
   * account id. securityArea and accessRule are both optional, and each falls back to a default.
   */
  override suspend fun inviteUnverifiedUserToAlarm(
    securityArea: SecurityArea?,
    accessRule: Rule?,
    alarm: AlarmHub,
    invitee: User,
    alarmCode: String
  ): AuResult<AddUnverifiedUserResponse> {
    // A null area gives an empty list; otherwise the list holds that one area id. The same list is
    // used for both arm and disarm rights below.
    val area = securityArea?.let { mutableListOf(securityArea.areaId) } ?: listOf()
    var rrule: String? = null
    var rdate: String? = null
    // The ISO date-time printer has milliseconds and is fixed to UTC, so temporary access windows
    // are sent as UTC instants whatever the hub's own zone is.
    val formatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)

    // A null rule and Rule.Type.ALWAYS both give "always" with rrule and rdate left null.
    // TEMPORARY fills only rdate and RECURRING fills only rrule, so at most one of the two is ever
    // set. The when is used as an expression, so a new Rule.Type value will not compile until it
    // is handled here.
    val scheduleType = accessRule?.let { scheduleRule ->
      when (scheduleRule.type) {
        Rule.Type.ALWAYS -> "always"
        Rule.Type.TEMPORARY -> {
          // The result has the form DTSTART=<UTC ISO time>;DTEND=<UTC ISO time>, with startTime
          // and endTime printed by the formatter above.
          rdate = "DTSTART=" + formatter.print(scheduleRule.startTime) + ";DTEND=" + formatter.print(scheduleRule.endTime)
          "temporary"
        }

        Rule.Type.RECURRING -> {
          // Recurring rules are rendered in the hub's timezoneData, unlike temporary windows,
          // which are rendered in UTC.
          rrule = scheduleRule.getRFC5545String(alarm.timezoneData)
          "recurring"
        }
      }
    } ?: "always"

    // timeZone is left null and no duress disarm is set. The alarm code the caller supplies is
    // passed through unchanged.
    val deviceOptions = DeviceOptions(
      areaArm = area,
      areaDisarm = area,
      disarmDuress = null,
      alarmCode = alarmCode,
      rrule = rrule,
      rdate = rdate,
      scheduleType = scheduleType,
      timeZone = null
    )

    // The hub's id becomes the deviceId, and only the invitee's first and last names are taken
    // from the User. role and schedulePayload are left null.
    val addUnverifiedUserRequest = AddUnverifiedUserRequest(
      deviceId = alarm.id,
      deviceType = ResourceType.Alarm.value,
      role = null,
      firstName = invitee.firstName,
      lastName = invitee.lastName,
      deviceOptions = deviceOptions,
      schedulePayload = null
    )

    return apiClient.addUnverifiedUser(addUnverifiedUserRequest)
  }

  /**
   * Uses the same schedule mapping as inviteUnverifiedUserToAlarm, but for an existing user id.
   * Here accessLevel becomes the role and the recurrence zone comes from alarmTimeZone instead of
   * a hub object.
   */
  override suspend fun inviteUserToAlarmHub(
    invitedUserId: String,
    invitedUserName: String,
    deviceId: String,
    accessLevel: String,
    accessRule: Rule?,
    securityArea: SecurityArea?,
    alarmTimeZone: DateTimeZone
  ): AuResult<MessageResponse> {
    // A null securityArea gives an empty list; otherwise the list holds one area id.
    val area = securityArea?.let { mutableListOf(securityArea.areaId) } ?: listOf()
    var rrule: String? = null
    var rdate: String? = null
    val formatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)

    val scheduleType = accessRule?.let { scheduleRule ->
      when (scheduleRule.type) {
        Rule.Type.ALWAYS -> "always"
        Rule.Type.TEMPORARY -> {
          rdate = "DTSTART=" + formatter.print(scheduleRule.startTime) + ";DTEND=" + formatter.print(scheduleRule.endTime)
          "temporary"
        }

        Rule.Type.RECURRING -> {
          rrule = scheduleRule.getRFC5545String(alarmTimeZone)
          "recurring"
        }
      }
    } ?: "always"

    // The same area list is passed for both ResourceAccessOptions arguments, so arm and disarm
    // rights always match in this request.
    val inviteUserToResourcesRequest = InviteUserToResourcesRequest(
      invitedUserId = invitedUserId,
      invitedUserName = invitedUserName,
      deviceId = deviceId,
      resourceType = ResourceType.Alarm.value,
      role = accessLevel,
      scheduleType = scheduleType,
      rdate = rdate,
      timeZone = null,
      rrule = rrule,
      resourceAccessOptions = ResourceAccessOptions(area, area)
    )

    return apiClient.inviteUserToAResource(inviteUserToResourcesRequest)
  }

  /**
   * Builds a fresh entity from the settings and inserts it; how an existing row for the same alarm
   * is handled is up to the DAO.
   */
  override suspend fun saveAlarmGeoFenceSettings(alarmGeoFenceSettings: AlarmGeoFenceSettings) {
    alarmGeoFenceDao.insertAlarmGeoFence(AlarmGeoFenceEntity(alarmGeoFenceSettings))
  }

  /**
   * Local write only; nothing is sent to the server.
   */
  override suspend fun saveAlarmUserCredentialsToDatabaseAsync(userCredentials: CredentialsResponse) {
    alarmUserCredentialsDao.saveAlarmUserCredentials(AlarmUserCredentialsEntity(userCredentials))
  }

  /**
   * Cleans up key fobs before deleting the area. If fetching the device list fails, the cleanup is
   * skipped but the area is still deleted. Each KEYFOB device that casts to KeyFob and has a
   * userId has its credentials fetched, and a failed fetch skips that fob. A fob is removed when
   * its owner is a superuser with non-empty arm and disarm lists, or when the first entry of both
   * lists equals areaId. For example, areaArm [areaId] with areaDisarm [areaId] matches, while
   * [other] does not.
   */
  override suspend fun safeDeleteSecurityArea(alarmId: String, areaId: String): AuResult<MessageResponse> {
    val alarmDevicesResponse = getAllAlarmDevices(alarmId)
    if (alarmDevicesResponse is AuResult.Success) {
      val alarmDevices = alarmDevicesResponse.value
      val keyFobDevices = alarmDevices.filter { it.deviceType == AAEDeviceType.KEYFOB }
      for (alarmDevice in keyFobDevices) {
        (alarmDevice as? KeyFob)?.let {
          val userId = it.userId
          if (userId != null) {
            val userCredentialsResponse = getAlarmUserCredentials(alarmId, userId)
            if (userCredentialsResponse is AuResult.Success) {
              val userCredentials = userCredentialsResponse.value
              when {
                (userCredentials.isSuperuser &&
                    userCredentials.areaArm.isNotEmpty() &&
                    userCredentials.areaDisarm.isNotEmpty())
                    ||
                    userCredentials.areaArm.firstOrNull() == areaId &&
                    userCredentials.areaDisarm.firstOrNull() == areaId
                -> { // Superuser or KeyFob only belongs to current Security Area
                  // Credentials are removed with the KeyFob credential type, using the credential
                  // id from the fetched credentials rather than the user id.
                  val response = deleteAlarmUserCredentials(alarmId, userCredentials.credentialId, AlarmCredentialType.KeyFob.value)
                  // If deleting the credentials fails, the fob device is kept. The result of
                  // deleteAlarmDevice is not checked, so a failed device deletion does not stop
                  // the loop.
                  if (response is AuResult.Success) {// First delete the credentials
                    deleteAlarmDevice(alarmDevice) // Then delete the fob
                  }
                }
              }
            }
          }
        }
      }
    }
    // Runs whatever happened to the fobs above, and its result is the only one returned to the
    // caller.
    return apiClient.deleteAlarmSecurityArea(alarmId, areaId)
  }

  override suspend fun setAlarmHubTestMode(alarmId: String, enabled: Boolean): AuResult<AlarmHubTestModeDto?> {
    return apiClient.setAlarmHubTestMode(alarmId, enabled)
  }

  override suspend fun testAlarmDevice(data: TestAlarmDeviceRequest, alarmId: String, deviceId: String): AuResult<MessageResponse> {
    return apiClient.testAlarmDevice(data, alarmId, deviceId)
  }

  override suspend fun triggerFirmwareUpdate(alarmId: String): AuResult<MessageResponse> {
    return apiClient.triggerFirmwareUpdate(alarmId)
  }

  override suspend fun updateAlarmArmState(alarmId: String, state: ArmStateRequest, body: UpdateAlarmStateRequest): AuResult<ArmStateResponse> {
    return apiClient.updateAlarmArmState(alarmId, state, body)
  }

  override suspend fun updateAlarmDevice(alarmId: String, deviceId: String, updatedProperties: JsonObject): AuResult<AlarmDevice> {
    return apiClient.updateAlarmDevice(alarmId, deviceId, updatedProperties)
  }

  override suspend fun updateAlarmDevice(device: AlarmDevice, updatedProperties: JsonObject): AuResult<AlarmDevice> {
    return apiClient.updateAlarmDevice(device, updatedProperties)
  }

  override suspend fun updateAlarmGeoFenceAreas(alarmId: String, areas: List<String>) {
    alarmGeoFenceDao.updateAlarmGeoFenceAreasById(alarmId, areas)
  }

  override suspend fun updateAlarmGeoFenceArmReminder(alarmId: String, value: Boolean) {
    alarmGeoFenceDao.updateAlarmGeoFenceArmReminderById(alarmId, value)
  }

  override suspend fun updateAlarmGeoFenceDisarmReminder(alarmId: String, value: Boolean) {
    alarmGeoFenceDao.updateAlarmGeoFenceDisarmReminderById(alarmId, value)
  }

  /**
   * Packs the coordinates into LocationData in latitude, longitude order before the DAO update.
   */
  override suspend fun updateAlarmGeoFenceLocation(alarmId: String, latitude: Double, longitude: Double) {
    alarmGeoFenceDao.updateAlarmGeoFenceLocationById(
      alarmId,
      LocationData(
        latitude,
        longitude
      )
    )
  }

  /**
   * The success value is typed as AlarmDevice, not AlarmHub.
   */
  override suspend fun updateAlarmHub(alarmHub: AlarmHub, updatedProperties: JsonObject): AuResult<AlarmDevice> {
    return apiClient.updateAlarmHub(alarmHub, updatedProperties)
  }

  //Must impact database object as well
  fun updateAlarmInfoOfHouse(house: House): Single<List<AlarmHub>> {
    // Gives houseRepository the house's alarms and a function that re-fetches one hub as a Single.
    // Each hub it yields has already been saved to the alarm table and read back through
    // getAlarmHubRx.
    return houseRepository.refreshDeviceInfo(house.houseAlarms()) {
      refreshAlarmDevices(it)
    }.map {
      // Overwrites the map on the caller's House object as a side effect, before the list is
      // emitted. The list is a new ArrayList copy of the map's values.
      house.alarmHubMap = it

      ArrayList(it.values)
    }
  }

  override suspend fun updateAlarmSecurityArea(alarmId: String, areaId: String, updatedProperties: JsonObject): AuResult<SecurityArea> {
    return apiClient.updateAlarmSecurityArea(alarmId, areaId, updatedProperties)
  }

  override suspend fun updateAlarmUserCredentials(credentialsRequest: JsonObject, alarmId: String, credentialId: String): AuResult<CredentialsResponse> {
    return apiClient.updateAlarmUserCredentials(credentialsRequest, alarmId, credentialId)
  }

  override suspend fun updateIntegration(houseId: String, integrationId: String, integrationRequest: IntegrationRequest): AuResult<MessageResponse> {
    return apiClient.updateIntegration(houseId, integrationId, integrationRequest)
  }

  // |---------------- Maps ----------------|
  private fun AuResult<AlarmHub>.toAlarmHub(): AlarmHub? = when (this) {
    is AuResult.Failure -> null
    is AuResult.Success -> saveAndReloadAlarm(value)
  }

  // |---------------- DB access ----------------|

  //AlarmDao
  fun deleteAlarmByAlarmIdFromDatabase(alarmId: String) = runBlocking { deleteAlarmByAlarmIdSuspend(alarmId) }

  /**
   * Blocks the calling thread and removes every stored alarm row for the house id.
   */
  fun deleteAlarmByHouseIdFromDatabase(houseId: String) = runBlocking { deleteAlarmsByHouseIdSuspend(houseId) }

  /**
   * Blocks the calling thread while the hub is converted to an AlarmEntity and saved.
   */
  fun saveAlarmToDatabase(alarmHub: AlarmHub) = runBlocking { saveAlarmSuspend(alarmHub) }

  suspend fun getAlarmEntityFromDb(alarmId: String): AlarmEntity? {
    return alarmDao.getAlarmByAlarmId(alarmId)
  }

  /**
   * A null id returns null without touching the database. A missing row also gives null; otherwise
   * an AlarmHub is rebuilt from the stored entity.
   */
  suspend fun getAlarmHubFromDbSuspend(alarmId: String?): AlarmHub? {
    if (alarmId == null) {
      return null
    }

    return getAlarmEntityFromDb(alarmId)?.let {
      AlarmHub(it)
    }
  }

  private suspend fun saveAlarmSuspend(alarmHub: AlarmHub) {
    alarmDao.saveAlarm(AlarmEntity(alarmHub))
  }

  private suspend fun deleteAlarmByAlarmIdSuspend(alarmId: String) {
    alarmDao.deleteAlarmByAlarmId(alarmId)
  }

  private suspend fun deleteAlarmsByHouseIdSuspend(houseId: String) {
    alarmDao.deleteAlarmByHouseId(houseId)
  }

  /**
   * Blocking wrapper over getAlarmHubFromDbSuspend; the id is looked up through the DAO's
   * getAlarmByAlarmId.
   */
  fun getAlarmFromDb(alarmId: String): AlarmHub? {
    return runBlocking { getAlarmHubFromDbSuspend(alarmId) }
  }

  private fun getAlarmHubRx(alarmId: String): Single<AlarmHub?> {
    // Not forced fresh. On success the hub is saved to the database and re-read, so the emitted
    // value is the stored copy. A failure, or a missing row after saving, maps to null, which
    // RxJava 2 does not carry, so the Single fails and the house refresh reports it as an error.
    return rxSingle { getAlarmHubDetails(alarmId, false) }.map { it.toAlarmHub() }
  }

  /**
   * Goes through the blocking credential-id lookup, so calling this from
   * getAlarmUserAccessScheduleFromDb runs one runBlocking inside another on the same thread.
   */
  private fun getCredentialAccessSchedule(credentialId: String): AlarmAccessSchedule? {
    return getAlarmUserCredentialsFromDb(credentialId)?.rules
  }

  /**
   * Raw local row keyed by alarm and user; null when none is stored.
   */
  suspend fun getCredentialsEntity(alarmId: String, userId: String): AlarmUserCredentialsEntity? {
    return alarmUserCredentialsDao.getCredentials(alarmId, userId)
  }

  /**
   * Raw local row keyed by credential id, using the DAO's single-argument getCredentials overload.
   */
  suspend fun getCredentialsEntityById(credentialId: String): AlarmUserCredentialsEntity? {
    return alarmUserCredentialsDao.getCredentials(credentialId)
  }

  /**
   * Converts the stored entity back into the API response type, so callers of the local and remote
   * lookups work with the same class.
   */
  suspend fun getCredentialsFromDbSuspend(alarmId: String, userId: String): CredentialsResponse? {
    return getCredentialsEntity(alarmId, userId)?.let {
      CredentialsResponse(it)
    }
  }

  suspend fun getCredentialsByIdFromDbSuspend(credentialId: String): CredentialsResponse? {
    return getCredentialsEntityById(credentialId)?.let {
      CredentialsResponse(it)
    }
  }

  /**
   * Delegates to saveAlarmUserCredentialsToDatabaseAsync, which does the entity conversion and the
   * DAO write.
   */
  suspend fun saveUserCredentialsToDatabase(userCredentials: CredentialsResponse) = saveAlarmUserCredentialsToDatabaseAsync(userCredentials)

  // |---------------- Private ----------------|

  private fun refreshAlarmDevices(alarm: AlarmHub): Single<AlarmHub?>? {
    // Re-fetches the hub's details by alarmId rather than a device list. The returned Single is
    // never null here, though the declared type allows it.
    return getAlarmHubRx(alarm.alarmId)
  }

  /**
   * Save an alarm to the database and reload it before returning.
   */
  private fun saveAndReloadAlarm(alarm: AlarmHub): AlarmHub? {
    // Blocks whichever thread runs the Rx map in getAlarmHubRx. The read-back uses alarm.id,
    // whereas refreshAlarmDevices fetched by alarm.alarmId.
    saveAlarmToDatabase(alarm)
    return getAlarmFromDb(alarm.id)
  }

  /**
   * Unlike getAlarmHubSecurityAreasRx, this bridge keeps the AuResult, so subscribers can see
   * failures rather than a substituted value.
   */
  fun getUserCredentialsFromSuspendToRxSingle(alarmId: String, userId: String): Single<AuResult<CredentialsResponse>> {
    return rxSingle { getAlarmUserCredentials(alarmId, userId) }
  }
}
