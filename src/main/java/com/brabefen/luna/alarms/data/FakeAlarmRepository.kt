/*
 * Implements AlarmRepository with fixed answers built in memory. Most suspend methods first wait
 * DELAY or SHORT_DELAY through coroutine delay. They then check that their id arguments are not
 * empty or blank, returning AuResult.Failure if one is, and otherwise AuResult.Success with a
 * fixed DTO or a model mapped from MockAlarmDevices. Request bodies, JSON patches and most
 * secondary arguments are not read. The only mutable state is savedAlarmGeoFenceSettings, which
 * the geofence update and save methods overwrite. Several methods return without any wait, so
 * latency differs from call to call.
 */
package com.brabefen.luna.alarms.data

import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.dto.ActionRequestDto
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmAccessSchedule
import com.brabefen.luna.alarms.data.dto.AlarmCellularInfo
import com.brabefen.luna.alarms.data.dto.AlarmHubTestModeDto
import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.CellSignalLevel
import com.brabefen.luna.alarms.data.dto.CreateAlarmHubRequest
import com.brabefen.luna.alarms.data.dto.Credentials
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.alarms.data.dto.DynamicMessageBody
import com.brabefen.luna.alarms.data.dto.FirmwareUpdateResponse
import com.brabefen.luna.alarms.data.dto.HouseResourceResponse
import com.brabefen.luna.alarms.data.dto.HouseStateDto
import com.brabefen.luna.alarms.data.dto.ImageInfoDto
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationRequest
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationResponse
import com.brabefen.luna.alarms.data.dto.IntegrationAction
import com.brabefen.luna.alarms.data.dto.IntegrationEvent
import com.brabefen.luna.alarms.data.dto.IntegrationRequest
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.data.dto.RandomCredentialResponse
import com.brabefen.luna.alarms.data.dto.ResourceDeviceResponse
import com.brabefen.luna.alarms.data.dto.SessionKeyRequest
import com.brabefen.luna.alarms.data.dto.SessionKeyResponse
import com.brabefen.luna.alarms.data.dto.StateResponse
import com.brabefen.luna.alarms.data.dto.TestAlarmDeviceRequest
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.data.dto.UpdateDetails
import com.brabefen.luna.alarms.data.dto.UserHouseInfoDto
import com.brabefen.luna.alarms.data.dto.WifiSignalLevel
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toAlarmKeypad
import com.brabefen.luna.alarms.data.mapper.toButton
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.data.mapper.toUserHouse
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceSettings
import com.brabefen.luna.alarms.deviceSettings.network.NetworkConnectionType
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmDeviceStatus
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.alarm.AlarmEntity
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.AddUnverifiedUserResponse
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.joda.time.DateTimeZone

/**
 * The geofence update and save methods are the only members that change instance state; every
 * other method builds its result afresh on each call.
 */
class FakeAlarmRepository : AlarmRepository {

    companion object {
        /**
         * The longer wait, 2000 ms, used through kotlinx delay, which suspends the calling
         * coroutine instead of blocking its thread.
         */
        const val DELAY = 2000L
        /**
         * The 1000 ms wait used by device and hub detail, device update and delete, credential
         * delete, unverified invite and network information calls.
         */
        const val SHORT_DELAY = 1000L
    }

    /**
     * Baseline geofence settings. Every per-field update method copies from this value, not from
     * savedAlarmGeoFenceSettings, so a later update resets the field an earlier one changed. For
     * example, setting armReminder true and then changing areas leaves armReminder false again.
     */
    private val defaultAlarmGeoFenceSettings = AlarmGeoFenceSettings(
        alarmName = "Hus",
        alarmId = "123",
        latitude = 10.0,
        longitude = 20.0,
        areas = listOf("Area1", "Area2"),
        armReminder = false,
        disarmReminder = false
    )

    /**
     * Holds the last geofence settings written by the update and save methods and starts as the
     * baseline. As a public var, code holding this class directly can read it to see what was
     * written, or reset it.
     */
    var savedAlarmGeoFenceSettings = defaultAlarmGeoFenceSettings

    /**
     * Always succeeds after DELAY with one hub. The hub is built from positional arguments in
     * AlarmHubDto's constructor order, so adding or reordering a DTO field shifts every later
     * value.
     */
    override suspend fun getUserAlarms(): AuResult<List<AlarmHub>> {
        delay(DELAY)
        // AREA_1 appears in both the area alarm-state list, with false, and the arm-state list,
        // with ARM_STATE_ARMED. The second argument is a fresh UUID, so that field differs on
        // every call.
        val status = AlarmHubDto.AlarmStatus(
            "Test Device",
            UUID.randomUUID().toString(),
            listOf(AlarmHubDto.AreaAlarmState("AREA_1", false, null)),
            listOf(AlarmHubDto.AreaArmState("AREA_1", "ARM_STATE_ARMED", null, null, null)),
            "CONNECTED",
            20,
            "ETHERNET_STATUS_DISABLED",
            "1.0.0",
            20,
            "WIFI_STATUS_DISABLED",
            true,
            false,
            false,
            20,
            "OK",
            "",
            "",
            "",
            false,
            ""
        )
        // The sixth argument is the same string that getHouseInfo matches in its first branch.
        val alarmHubDto = AlarmHubDto(
            "1234567890",
            "95423623-8ddb-4d93-aa06-be4c51039466",
            "",
            listOf("62bc224eaafba75e9b321142"),
            "LOW",
            "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f6",
            "DISARM_ANYTIME",
            "DISARM_ANYTIME",
            "12345",
            true,
            false,
            false,
            false,
            false,
            false,
            true,
            123994,
            "HIGH",
            status,
            "en-us",
            "OFF",
            "",
            "",
            false,
            false,
            true,
            false,
            "",
            emptyList()
        )
        // Uses the list-level toAlarmHub, whereas getAlarmHubDetails maps a single DTO.
        return AuResult.Success(listOf(alarmHubDto).toAlarmHub())
    }

    /**
     * Rejects only a blank houseId, and every other value gets the same house state. Its houseId
     * is fixed and does not echo the argument, and its one resource holds one online device with
     * contact open, tamper closed, no fault and no low battery.
     */
    override suspend fun getHouseState(houseId: String): AuResult<HouseStateDto> {
        delay(DELAY)
        return if (houseId.isBlank()) {
            AuResult.Failure(Exception("House Id is blank!"))
        } else {
            AuResult.Success(
                HouseStateDto(
                    houseId = "37e66deb-5b7c-4870-9b02-9ab09a46fd93",
                    track = listOf(
                        HouseResourceResponse(
                            id = "37e66deb-5b7c-4870-9b02-9ab09a46fd93",
                            state = StateResponse(),
                            devices = listOf(
                                ResourceDeviceResponse(
                                    id = "37e66deb-5b7c-4870-9b02-9ab09a46fd93",
                                    online = true,
                                    contactOpen = true,
                                    tamperOpen = false,
                                    fault = false,
                                    lowBattery = false,
                                    temperature = 0
                                )
                            ),
                            insights = emptyList()
                        )
                    )
                )
            )
        }
    }

    /**
     * Checks only alarmId, and the action body is not read. Because isEmpty is used rather than
     * isBlank, a whitespace-only id succeeds.
     */
    override suspend fun activateAlarm(
        data: ActionRequestDto,
        alarmId: String
    ): AuResult<MessageResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(IllegalArgumentException("Alarm id is empty"))
        } else {
            AuResult.Success(MessageResponse("success"))
        }
    }

    /**
     * Same contract as deleteAlarmHub: an empty id fails, and any other value succeeds with the
     * message success.
     */
    override suspend fun triggerFirmwareUpdate(alarmId: String): AuResult<MessageResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Invalid alarm Id"))
        } else {
            AuResult.Success(MessageResponse("success"))
        }
    }

    /**
     * Has no validation, so any request and serial number succeed. Each call returns a new random
     * session key, so consecutive keys differ.
     */
    override suspend fun getSessionKey(
        deviceBleResponse: SessionKeyRequest,
        serialNumber: String
    ): AuResult<SessionKeyResponse> {
        delay(DELAY)
        return AuResult.Success(
            SessionKeyResponse(UUID.randomUUID().toString())
        )
    }

    /**
     * An empty serial fails with IllegalArgumentException. Among non-empty serials, only the
     * literal below yields DeviceSetupResponse(true), and every other value yields false.
     */
    override suspend fun getDeviceSetupBySerialNumber(serialNumber: String): AuResult<DeviceSetupResponse> {
        delay(DELAY)
        return if (serialNumber.isNotEmpty()) {
            if (serialNumber == "H1H6U00006"){
                AuResult.Success(DeviceSetupResponse(true))
            } else {
                AuResult.Success(DeviceSetupResponse(false))
            }

        } else {
            AuResult.Failure(IllegalArgumentException("serialNumber must not be empty"))
        }
    }

    override suspend fun deleteAlarmHub(alarmId: String): AuResult<MessageResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Invalid alarm Id"))
        } else {
            AuResult.Success(MessageResponse("success"))
        }
    }

    /**
     * alarmId is neither read nor validated. Every call returns the same two devices, a button and
     * then a door contact, mapped from MockAlarmDevices.
     */
    override suspend fun getAllAlarmDevices(alarmId: String): AuResult<List<AlarmDevice>> {
        delay(DELAY)
        return AuResult.Success(listOf(
            MockAlarmDevices.buttonDto.toButton(),
            MockAlarmDevices.doorContactDto.toDoorContact(),
        ))
    }

    /**
     * Fails if either id is empty. Otherwise it returns the MockAlarmDevices keypad whatever
     * deviceId names, and forceFresh is not read.
     */
    override suspend fun getAlarmDeviceDetails(alarmId: String, deviceId: String, forceFresh: Boolean): AuResult<AlarmDevice> {
        delay(SHORT_DELAY)
        return if (alarmId.isEmpty() || deviceId.isEmpty()) AuResult.Failure(Exception("AlarmId or deviceId or both are invalid"))
        else AuResult.Success(MockAlarmDevices.alarmKeypadDto.toAlarmKeypad())
    }

    /**
     * Always succeeds with the mapped MockAlarmDevices hub. alarmId and forceFresh are not read,
     * and there is no empty-id check here.
     */
    override suspend fun getAlarmHubDetails(alarmId: String, forceFresh: Boolean): AuResult<AlarmHub> {
        delay(SHORT_DELAY)
        return AuResult.Success(MockAlarmDevices.alarmHubDto.toAlarmHub())
    }

    /**
     * Runs without any delay and succeeds only when alarmIds, houseId and serialNumber are all
     * non-empty. The returned hub is the same MockAlarmDevices hub as in getAlarmHubDetails, not
     * one built from the request.
     */
    override suspend fun createAlarmHub(requestData: CreateAlarmHubRequest): AuResult<AlarmHub> {
        return if (requestData.alarmIds.isNotEmpty() && requestData.houseId.isNotEmpty() && requestData.serialNumber.isNotEmpty()) AuResult.Success(
            MockAlarmDevices.alarmHubDto.toAlarmHub()
        ) else AuResult.Failure(IllegalArgumentException("All fields are required"))
    }

    /**
     * Only invitedUserId and accessLevel are checked, with isNotBlank; the name, device, rule,
     * area and time zone arguments are not read.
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
        delay(DELAY)
        return if (invitedUserId.isNotBlank() && accessLevel.isNotBlank()) {
            AuResult.Success(MessageResponse("success"))
        } else {
            AuResult.Failure(
                Exception(
                    "Invited user Id or access Level is not provided!"
                )
            )
        }
    }

    /**
     * Does not read or validate either argument. It returns a new Siren each time with two fresh
     * UUIDs, so repeated calls give distinct devices.
     */
    override suspend fun addDeviceToHouse(
        data: AddDeviceToAlarmRequest,
        alarmId: String
    ): AuResult<AlarmDevice> {
        delay(DELAY)
        // The status keeps the default firmware version and sets the first flag true and the next
        // five false, with a signal value of 0 and UNKNOWN connection quality. Volume is OFF.
        val alarm = Siren(
            "Test Device",
            UUID.randomUUID().toString(),
            AAEDeviceType.ALARM_KEYPAD,
            "",
            "Default Location",
            UUID.randomUUID().toString(),
            emptyList(),
            true,
            AlarmDeviceStatus(
                AlarmDeviceStatus.default.firmwareVersion,
                true,
                false,
                false,
                false,
                false,
                false,
                0,
                AlarmDeviceStatus.ConnectionQuality.UNKNOWN
            ),
            true,
            null,
            null,
            volume = AlarmDeviceVolume.OFF
        )
        return AuResult.Success(alarm)
    }

    /**
     * Returns the passed device unchanged because the JSON patch is not applied, so callers see no
     * property change.
     */
    override suspend fun updateAlarmDevice(device: AlarmDevice, updatedProperties: JsonObject): AuResult<AlarmDevice> {
        delay(SHORT_DELAY)
        return AuResult.Success(device)
    }

    /**
     * This overload takes ids, and both must be non-blank. Success carries AlarmDevice.empty
     * rather than any stored device, and failure wraps a plain Throwable, not an Exception.
     */
    override suspend fun updateAlarmDevice(
        alarmId: String,
        deviceId: String,
        updatedProperties: JsonObject
    ): AuResult<AlarmDevice> {
        delay(SHORT_DELAY)
        return if (alarmId.isNotBlank() && deviceId.isNotBlank()) {
            AuResult.Success(AlarmDevice.empty)
        } else {
            AuResult.Failure(Throwable("No alarmId or deviceId"))
        }
    }

    /**
     * Returns the hub as given, typed as AlarmDevice, which compiles because AlarmHub is an
     * AlarmDevice subtype. updatedProperties is not read.
     */
    override suspend fun updateAlarmHub(alarmHub: AlarmHub, updatedProperties: JsonObject): AuResult<AlarmDevice>{
        delay(SHORT_DELAY)
        return AuResult.Success(alarmHub)
    }

    /**
     * Reads both alarmId and getID() from the device itself, and fails if either is empty.
     */
    override suspend fun deleteAlarmDevice(device: AlarmDevice): AuResult<MessageResponse> {
        delay(SHORT_DELAY)
        return if (device.alarmId.isEmpty() || device.getID().isEmpty()) AuResult.Failure(Exception("Id is required"))
        else AuResult.Success(MessageResponse("Success"))
    }

    /**
     * All three arguments must be non-empty, and the failure message is the same whichever one is
     * missing.
     */
    override suspend fun deleteAlarmUserCredentials(
        alarmId: String,
        credentialsId: String,
        credentialsType: String
    ): AuResult<MessageResponse> {
        delay(SHORT_DELAY)
        return if (alarmId.isEmpty() || credentialsId.isEmpty() || credentialsType.isEmpty()) AuResult.Failure(Exception("Failed to delete user credentials"))
        else AuResult.Success(MessageResponse("Success"))
    }

    override suspend fun deleteAlarmUserCredentialsFromDb(alarmId: String, userId: String) {
        // No-op
    }

    /**
     * Emits a single empty list and completes, so collectors see no alarms and no later updates.
     */
    override suspend fun getAllAlarmsFromLocalDb(): Flow<List<AlarmEntity>> {
        return flowOf(emptyList())
    }

    /**
     * alarmId is checked before deviceId, so when both are empty the error names the alarm id. The
     * request body is not read.
     */
    override suspend fun testAlarmDevice(
        data: TestAlarmDeviceRequest,
        alarmId: String,
        deviceId: String
    ): AuResult<MessageResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Invalid alarm Id"))
        } else if (deviceId.isEmpty()) {
            AuResult.Failure(Exception("Invalid device Id"))
        } else {
            AuResult.Success(MessageResponse("success"))
        }
    }

    /**
     * Succeeds when alarmId and the request's name are non-empty. It returns the same
     * MockAlarmDevices area whatever name was given.
     */
    override suspend fun addAlarmSecurityArea(
        alarmId: String,
        addAlarmSecurityAreaRequest: AddAlarmSecurityAreaRequest
    ): AuResult<SecurityArea> {
        delay(DELAY)
        return if (alarmId.isNotEmpty() && addAlarmSecurityAreaRequest.name.isNotEmpty()) {
            AuResult.Success(MockAlarmDevices.mockSecurityArea.toSecurityArea())
        } else {
            AuResult.Failure(Exception("AlarmId and areaId must not be empty"))
        }
    }

    /**
     * Uses the same check as getAlarmSecurityArea and updateAlarmSecurityArea: both ids must be
     * non-empty. It also waits DELAY, unlike safeDeleteSecurityArea.
     */
    override suspend fun deleteAlarmSecurityArea(
        alarmId: String,
        areaId: String
    ): AuResult<MessageResponse> {
        delay(DELAY)
        return if (alarmId.isNotEmpty() && areaId.isNotEmpty()) {
            AuResult.Success(MessageResponse("success"))
        } else {
            AuResult.Failure(Exception("AlarmId and areaId must not be empty"))
        }
    }

    /**
     * Returns a one-element list holding the MockAlarmDevices area for any non-empty alarmId.
     */
    override suspend fun getAlarmHubSecurityAreas(alarmId: String): AuResult<List<SecurityArea>> {
        delay(DELAY)
        return if (alarmId.isNotEmpty()) {
            AuResult.Success(listOf(MockAlarmDevices.mockSecurityArea.toSecurityArea()))
        } else {
            AuResult.Failure(Exception("AlarmId and areaId must not be empty"))
        }
    }

    /**
     * Runs without delay. Blank ids fail, and otherwise CredentialsResponse.default() is returned
     * whichever alarm or user is asked for.
     */
    override suspend fun getAlarmUserCredentials(
        alarmId: String,
        userId: String
    ): AuResult<CredentialsResponse> {
        return if (alarmId.isBlank() || userId.isBlank()) {
            AuResult.Failure(Exception("alarmId or userId not provided"))
        } else {
            AuResult.Success(CredentialsResponse.default())
        }
    }

    /**
     * Synchronous lookup. It builds a response and returns it only if both arguments equal its
     * alarmId and userId properties, and otherwise returns null. One constructor argument is a new
     * UUID on each call, so whichever property takes it cannot be matched by a value chosen in
     * advance.
     */
    override fun getAlarmUserCredentialsFromDb(alarmId: String, userId: String): CredentialsResponse? {
        val defaultResponse = CredentialsResponse(
            "1234",
            "5678",
            UUID.randomUUID().toString(),
            emptyList(),
            emptyList(),
            emptyList(),
            listOf("user"),
            null,
        )
        return if (alarmId != defaultResponse.alarmId || userId != defaultResponse.userId) {
            null
        } else  {
            defaultResponse
        }

    }

    /**
     * Matches on credentialId alone, against a response rebuilt on each call in which two
     * constructor arguments are fresh UUIDs. It returns null when the id differs.
     */
    override fun getAlarmUserCredentialsFromDb(credentialId: String): CredentialsResponse? {
        val defaultResponse = CredentialsResponse(
            UUID.randomUUID().toString(),
            UUID.randomUUID().toString(),
            "12345",
            emptyList(),
            emptyList(),
            emptyList(),
            listOf("user"),
            null,
        )
        return if (credentialId != defaultResponse.credentialId) {
            null
        } else  {
            defaultResponse
        }
    }

    /**
     * The patch is not applied. For any non-empty ids, success returns the unchanged
     * MockAlarmDevices area.
     */
    override suspend fun updateAlarmSecurityArea(
        alarmId: String,
        areaId: String,
        updatedProperties: JsonObject
    ): AuResult<SecurityArea> {
        delay(DELAY)
        return if (alarmId.isNotEmpty() && areaId.isNotEmpty()) {
            AuResult.Success(MockAlarmDevices.mockSecurityArea.toSecurityArea())
        } else {
            AuResult.Failure(Exception("AlarmId and areaId must not be empty"))
        }
    }

    /**
     * Returns the MockAlarmDevices area whatever areaId is requested, once both ids are non-empty.
     */
    override suspend fun getAlarmSecurityArea(
        alarmId: String,
        areaId: String
    ): AuResult<SecurityArea> {
        delay(DELAY)
        return if (alarmId.isNotEmpty() && areaId.isNotEmpty()) {
            AuResult.Success(MockAlarmDevices.mockSecurityArea.toSecurityArea())
        } else {
            AuResult.Failure(Exception("AlarmId and areaId must not be empty"))
        }
    }

    override suspend fun inviteUnverifiedUserToAlarm(
        securityArea: SecurityArea?,
        accessRule: Rule?,
        alarm: AlarmHub,
        invitee: User,
        alarmCode: String
    ): AuResult<AddUnverifiedUserResponse> {
        delay(SHORT_DELAY)
        // All four values must be non-blank. securityArea and accessRule are not read, and
        // invitationId is a fresh UUID per call.
        return if (alarm.alarmId.isNotBlank() && invitee.firstName.isNotBlank() && invitee.lastName.isNotBlank() && alarmCode.isNotBlank()) {
            // The names in the response are copied from invitee, so they match the input exactly.
            AuResult.Success(
                AddUnverifiedUserResponse(
                    invitationId = UUID.randomUUID().toString(),
                    firstName = invitee.firstName,
                    lastName = invitee.lastName
                )
            )
        } else {
            AuResult.Failure(Exception("Required parameters is/are missing!"))
        }
    }

    /**
     * houseId is only checked for emptiness, and the listed integration's own houseId is fixed
     * rather than echoing it. The single entry links a panic-button event on one device to a
     * disarm command on that same device id.
     */
    override suspend fun getIntegrations(houseId: String): AuResult<List<IntegrationsDto>> {
        delay(DELAY)
        return if (houseId.isEmpty()) {
            AuResult.Failure(Exception("Invalid houseId"))
        } else {
            AuResult.Success(
                listOf(
                    IntegrationsDto(
                        alarmIntegrationId = "1f704bc5-5055-43eb-a851-c87b6b0bf7b9",
                        houseId = "37e66deb-5b7c-4870-9b02-9ab09a46fd99",
                        event = IntegrationEvent(
                            name = "ALARM_PANIC_BUTTON_PRESSED",
                            deviceId = "5C9E6778D3844F57A3BEB1BA85DF4A48"
                        ),
                        action = IntegrationAction(
                            name = "COMMAND_ALARM_SYSTEM_DISARM",
                            deviceIds = listOf("5C9E6778D3844F57A3BEB1BA85DF4A48")
                        )
                    )
                )
            )
        }
    }

    /**
     * Returns the same integration as getIntegrations, including its fixed id, whatever the
     * request holds. A created integration is therefore indistinguishable from the listed one.
     */
    override suspend fun createIntegration(
        houseId: String,
        integrationRequest: IntegrationRequest
    ): AuResult<IntegrationsDto> {
        delay(DELAY)
        return if (houseId.isEmpty()) {
            AuResult.Failure(Exception("Invalid houseId"))
        } else {
            AuResult.Success(
                IntegrationsDto(
                    alarmIntegrationId = "1f704bc5-5055-43eb-a851-c87b6b0bf7b9",
                    houseId = "37e66deb-5b7c-4870-9b02-9ab09a46fd99",
                    event = IntegrationEvent(
                        name = "ALARM_PANIC_BUTTON_PRESSED",
                        deviceId = "5C9E6778D3844F57A3BEB1BA85DF4A48"
                    ),
                    action = IntegrationAction(
                        name = "COMMAND_ALARM_SYSTEM_DISARM",
                        deviceIds = listOf("5C9E6778D3844F57A3BEB1BA85DF4A48")
                    )
                )
            )
        }
    }

    /**
     * Checks only houseId. integrationId and the request are not read, and the success message is
     * the string 1.
     */
    override suspend fun updateIntegration(
        houseId: String,
        integrationId: String,
        integrationRequest: IntegrationRequest
    ): AuResult<MessageResponse> {
        delay(DELAY)
        return if (houseId.isEmpty()) {
            AuResult.Failure(Exception("Invalid houseId"))
        } else {
            AuResult.Success(
                MessageResponse(
                   "1"
                )
            )
        }
    }

    /**
     * houseId is checked before integrationId, and success carries the integer 1.
     */
    override suspend fun deleteIntegration(houseId: String, integrationId: String): AuResult<Int> {
        delay(DELAY)
        return if (houseId.isEmpty()) {
            AuResult.Failure(Exception("Invalid houseId"))
        } else if (integrationId.isEmpty()) {
            AuResult.Failure(Exception("Invalid integrationId"))
        } else {
            AuResult.Success(1)
        }
    }


    /**
     * Both ids must be non-empty. The JSON request is not read, and success returns a fixed
     * response with one pin credential and an ALWAYS access schedule with empty strings, identical
     * to addAlarmUserCredentials.
     */
    override suspend fun updateAlarmUserCredentials(
        credentialsRequest: JsonObject,
        alarmId: String,
        credentialId: String
    ): AuResult<CredentialsResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty() || credentialId.isEmpty()) {
            AuResult.Failure(Exception("alarmId or credentialId or both are invalid"))
        } else {
            AuResult.Success(
                CredentialsResponse(
                    "5d9ae643-7ebd-49fb-817f-db3cd2ba3a97",
                    "91FE28CECCE650B0FDCA214DA89C2772",
                    "123412341234",
                    listOf(
                        Credentials(
                            "pin",
                            "12346",
                            null
                        )
                    ),
                    emptyList(),
                    emptyList(),
                    listOf("user"),
                    AlarmAccessSchedule(
                        accessType = AlarmAccessSchedule.AccessRule.ALWAYS.value,
                        accessTimes = "",
                        accessStartTime = "",
                        accessEndTime = "",
                        schedule = "",
                        accessRecurrence = ""
                    )
                )
            )
        }
    }

    /**
     * Only alarmId is checked, and the returned response is the same fixed one as in
     * updateAlarmUserCredentials.
     */
    override suspend fun addAlarmUserCredentials(
        credentialsRequest: JsonObject,
        alarmId: String
    ): AuResult<CredentialsResponse> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Not a valid alarmId"))
        } else {
            AuResult.Success(
                CredentialsResponse(
                    "5d9ae643-7ebd-49fb-817f-db3cd2ba3a97",
                    "91FE28CECCE650B0FDCA214DA89C2772",
                    "123412341234",
                    listOf(
                        Credentials(
                            "pin",
                            "12346",
                            null
                        )
                    ),
                    emptyList(),
                    emptyList(),
                    listOf("user"),
                    AlarmAccessSchedule(
                        accessType = AlarmAccessSchedule.AccessRule.ALWAYS.value,
                        accessTimes = "",
                        accessStartTime = "",
                        accessEndTime = "",
                        schedule = "",
                        accessRecurrence = ""
                    )
                )
            )
        }
    }

    /**
     * Has no checks at all: every call, even with empty ids, succeeds with a pin credential whose
     * value is string.
     */
    override suspend fun getRandomCredentialByAlarmId(
        alarmId: String,
        userId: String
    ): AuResult<RandomCredentialResponse> {
        delay(DELAY)
        return AuResult.Success(
            RandomCredentialResponse(
                type = "pin",
                value = "string"
            )
        )
    }

    /**
     * Always reports updatesAvailable true with one update entry, whatever alarmId is.
     */
    override suspend fun checkFirmwareUpdate(alarmId: String): AuResult<FirmwareUpdateResponse> {
        delay(DELAY)
        return AuResult.Success(
            FirmwareUpdateResponse(
                updatesAvailable = true,
                updateDetails = listOf(UpdateDetails("91FE28CECCE650B0FDCA214DA89C2772","alarm_shock_sensor","My favorite sensor","Office","123"))
            )
        )
    }

    /**
     * Has no validation and returns a new random UUID inside the response on each call.
     */
    override suspend fun initiateBLECommunication(
        data: InitiateBLECommunicationRequest,
        serialNumber: String
    ): AuResult<InitiateBLECommunicationResponse> {
        delay(DELAY)
        return AuResult.Success(InitiateBLECommunicationResponse(UUID.randomUUID().toString()))
    }

    /**
     * An empty alarmId fails. Otherwise it returns two fixed messages, one for CONTACT_CLOSE and
     * one for CONTACT_OPEN, both for resource type alarm_contact_indoor with different resource
     * ids.
     */
    override suspend fun getDynamicBannerMessages(alarmId: String): AuResult<DynamicBannerMessages> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Not a valid alarmId"))
        } else {
            val methods = listOf(
                DynamicMessageBody(
                    resourceId = "1234124412",
                    event = "CONTACT_CLOSE",
                    resourceType = "alarm_contact_indoor",
                    message = "The first snow fell in southern Sweden week 46."
                ),
                DynamicMessageBody(
                    resourceId = "43214321",
                    event = "CONTACT_OPEN",
                    resourceType = "alarm_contact_indoor",
                    message = "In theory, theory and practice is the same."
                )
            )
            AuResult.Success(
                DynamicBannerMessages(messages = methods)
            )
        }
    }

    /**
     * Has no delay and no areaId check, so any non-empty alarmId succeeds.
     * deleteAlarmSecurityArea, by contrast, also needs areaId and waits DELAY.
     */
    override suspend fun safeDeleteSecurityArea(
        alarmId: String,
        areaId: String
    ): AuResult<MessageResponse> {
        return if (alarmId.isEmpty()) {
            AuResult.Failure(IllegalArgumentException("Alarm id is empty"))
        } else {
            AuResult.Success(MessageResponse("success"))
        }
    }

    /**
     * Returns at once without reading state or body. Every success carries the same fixed exitTime
     * value.
     */
    override suspend fun updateAlarmArmState(
        alarmId: String,
        state: ArmStateRequest,
        body: UpdateAlarmStateRequest
    ): AuResult<ArmStateResponse> {
        return if (alarmId.isEmpty()) {
            AuResult.Failure(IllegalArgumentException("Alarm ID is empty"))
        } else {
            AuResult.Success(ArmStateResponse(message = "success", exitTime = 2310999707))
        }
    }

    /**
     * Has no delay and does not read credentials, so every caller, even with null credentials,
     * gets the same one-area list.
     */
    override suspend fun getAreasUserHasAccessTo(
        alarmId: String,
        credentials: CredentialsResponse?
    ): AuResult<List<SecurityArea>> {
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Not a valid alarmId"))
        } else {
            return AuResult.Success(listOf(MockAlarmDevices.mockSecurityArea.toSecurityArea()))
        }
    }

    /**
     * Ignores both arguments and reuses getUserAlarms, so it inherits that method's DELAY and
     * returns its first hub. If the chain yields null, the elvis branch returns a Failure wrapping
     * a Throwable with no message.
     */
    override suspend fun getAccessLimitedAlarmDetails(
        alarmId: String,
        credentials: CredentialsResponse?
    ): AuResult<AlarmHub> {
        return getUserAlarms().valueOrNull()?.firstOrNull()?.let {
            AuResult.Success(it)
        } ?: AuResult.Failure(Throwable())
    }

    /**
     * Matches houseId exactly against two fixed ids, each giving a house with its own name but
     * identical image metadata. Any other id, including an empty one, fails with Unknown house Id.
     */
    override suspend fun getHouseInfo(houseId: String): AuResult<UserHouse> {
        delay(DELAY)
        return when (houseId) {
            "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f6" -> {
                val userHouseDto = UserHouseInfoDto(
                    houseId = "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f6",
                    houseName = "Demo awesome house",
                    imageInfo = ImageInfoDto(
                        bytes = 77472,
                        createdAt = "2020-02-11T21:19:42.205Z",
                        etag = "ef855708224d05fe578db4aa50be764e",
                        format = "jpeg",
                        height = 1080,
                        secureUrl = "https://images.example/user/house.webp",
                        url = "https://images.example/user/house.webp",
                        width = 304
                    ),
                )
                AuResult.Success(userHouseDto.toUserHouse())
            }

            "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f7" -> {
                val userHouseDto = UserHouseInfoDto(
                    houseId = "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f7",
                    houseName = "Sample mediocre house",
                    imageInfo = ImageInfoDto(
                        bytes = 77472,
                        createdAt = "2020-02-11T21:19:42.205Z",
                        etag = "ef855708224d05fe578db4aa50be764e",
                        format = "jpeg",
                        height = 1080,
                        secureUrl = "https://images.example/user/house.webp",
                        url = "https://images.example/user/house.webp",
                        width = 304
                    ),
                )
                AuResult.Success(userHouseDto.toUserHouse())
            }

            else -> AuResult.Failure(Exception("Unknown house Id"))
        }
    }

    /**
     * Copies enabled into the response, so the result reflects the requested mode. Nothing is
     * stored between calls.
     */
    override suspend fun setAlarmHubTestMode(alarmId: String, enabled: Boolean): AuResult<AlarmHubTestModeDto> {
        delay(DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(IllegalArgumentException("Alarm ID is empty"))
        } else {
            AuResult.Success(AlarmHubTestModeDto(enabled))
        }
    }

    override suspend fun saveAlarmUserCredentialsToDatabaseAsync(userCredentials: CredentialsResponse) {
        TODO("Not yet implemented")
    }

    /**
     * Builds the answer from alarmId alone, with empty areas, both reminders false and coordinates
     * 0.0, 0.0. It does not read savedAlarmGeoFenceSettings, so the update methods below leave
     * this result unchanged.
     */
    override suspend fun getAlarmGeoFenceLocation(alarmId: String): AlarmGeoFenceEntity {
        return AlarmGeoFenceEntity(
            alarmId = alarmId,
            areas = listOf(),
            remindArm = false,
            remindDisarm = false,
            location = LocationData(
                latitude = 0.0,
                longitude = 0.0
            )
        )
    }

    /**
     * Replaces the saved settings with the baseline plus this alarmId and armReminder. Areas,
     * location and disarmReminder go back to their baseline values.
     */
    override suspend fun updateAlarmGeoFenceArmReminder(alarmId: String, value: Boolean) {
        savedAlarmGeoFenceSettings = defaultAlarmGeoFenceSettings.copy(
            alarmId = alarmId,
            armReminder = value
        )
    }

    /**
     * Follows the same pattern as the arm reminder: only alarmId and disarmReminder differ from
     * the baseline.
     */
    override suspend fun updateAlarmGeoFenceDisarmReminder(alarmId: String, value: Boolean) {
        savedAlarmGeoFenceSettings = defaultAlarmGeoFenceSettings.copy(
            alarmId = alarmId,
            disarmReminder = value
        )
    }

    /**
     * Stores the given list as is; an empty list is kept and not replaced by the baseline areas.
     */
    override suspend fun updateAlarmGeoFenceAreas(alarmId: String, areas: List<String>) {
        savedAlarmGeoFenceSettings = defaultAlarmGeoFenceSettings.copy(
            alarmId = alarmId,
            areas = areas
        )
    }

    /**
     * Sets alarmId and both coordinates over the baseline, while the reminder flags and areas
     * revert to their baseline values.
     */
    override suspend fun updateAlarmGeoFenceLocation(
        alarmId: String,
        latitude: Double,
        longitude: Double
    ) {
        savedAlarmGeoFenceSettings = defaultAlarmGeoFenceSettings.copy(
            alarmId = alarmId,
            latitude = latitude,
            longitude = longitude
        )
    }

    /**
     * Unlike the per-field updates, this stores the given object whole, keeping every field the
     * caller set.
     */
    override suspend fun saveAlarmGeoFenceSettings(alarmGeoFenceSettings: AlarmGeoFenceSettings) {
        savedAlarmGeoFenceSettings = alarmGeoFenceSettings
    }
    /**
     * An empty alarmId fails. Otherwise it returns a fixed description with ethernet as the
     * primary connection, Wi-Fi not configured with no SSID and an unavailable signal, and
     * cellular configured with signal level TWO.
     */
    override suspend fun getAlarmNetworkInformation(alarmId: String): AuResult<NetworkInformationResponse> {
        delay(SHORT_DELAY)
        return if (alarmId.isEmpty()) {
            AuResult.Failure(Exception("Invalid alarmId"))
        } else {
            AuResult.Success(
                NetworkInformationResponse(
                    primaryConnection = NetworkConnectionType.ETHERNET,
                    ipAddress = "123.123.123.1",
                    subnetMask = "255.255.0.0",
                    gateway = "321.3.2.254",
                    dns = "5.4.3.2",
                    wifiConfigured = false,
                    cellConfigured = true,
                    wifiSsid = "",
                    wifiSignalLevel = WifiSignalLevel.UNAVAILABLE,
                    gsmInfo = AlarmCellularInfo(
                        "1234123412341234",
                        "my icc",
                        "imsi",
                        "1.000",
                        "AT&T",
                        CellSignalLevel.TWO
                    )
                )
            )
        }
    }
}
