/*
 * Backs the integration screens that link a lock's or alarm device's event to alarm areas, cameras
 * and users. Callers first set the plain fields (house, lock, alarm, device, event and action
 * type), then load the users from the signed-in user's house, the areas from the alarm repository,
 * and the integrations. The integrations are published to IntegrationsEventBus rather than kept
 * here. Create, update and delete each run in viewModelScope and move their own view state from
 * Processing to Success or Failure. On success they patch the bus list in place, so other screens
 * see the change without a reload. The reset functions set those states back to null once the
 * screen has handled them.
 */
package com.brabefen.luna.sharedUseCases.integrations.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.IntegrationAction
import com.brabefen.luna.alarms.data.dto.IntegrationEvent
import com.brabefen.luna.alarms.data.dto.IntegrationRequest
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationUser
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.sharedUseCases.integrations.getCameraInstructionStringId
import com.brabefen.luna.sharedUseCases.integrations.getConnectedInstructionsStringId
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The state of the integration flows (a lock's or an alarm device's event linked to alarm areas,
 * cameras and users): the house's users, areas and integrations, and the create, update and delete
 * requests. A null request state means that no request is running or shown.
 */
@HiltViewModel
class SharedUseCasesViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository
) : ViewModel() {
    /**
     * Plain inputs that the screens set before calling the methods that read them; nothing
     * observes changes to these fields.
     */
    var houseId: String = ""
    var lockId: String = ""
    var alarmId: String = ""
    var deviceId: String? = null
    var doorbellId: String? = null
    var eventType: IntegrationEventType? = null
    var actionType: IntegrationActionType? = null
    var armState: ArmState = ArmState.ARM_STATE_UNSET
    /**
     * Holds the selected Doorbell objects themselves, not their ids.
     */
    var selectedCameraIds: List<Doorbell> = emptyList()
    /**
     * Changed only through setCurrentIntegration and by a successful update, which stores the
     * updated copy here.
     */
    var currentIntegration: IntegrationsDto? = null
        private set

    /**
     * Starts as Processing; getHouseUsers replaces it with Success, even for an empty list, and
     * nothing here sets Failure.
     */
    private val _usersViewState = MutableStateFlow<ViewModelResult<List<IntegrationUser>>>(ViewModelResult.Processing.forInitialization())
    val usersViewState: StateFlow<ViewModelResult<List<IntegrationUser>>> = _usersViewState.asStateFlow()
    /**
     * Null until getHouseUsers has run, then a list that may be empty.
     */
    private val _allHouseUsers = MutableStateFlow<List<IntegrationUser>?>(null)
    val allHouseUsers: StateFlow<List<IntegrationUser>?> = _allHouseUsers.asStateFlow()
    /**
     * Filled only by a successful area load; getConnectedAreas and the addAll create read it, so
     * both see no areas before that load.
     */
    private val _allAreas = MutableStateFlow<List<SecurityArea>>(emptyList())
    val allAreas: StateFlow<List<SecurityArea>> = _allAreas.asStateFlow()
    /**
     * Null until the first area load starts.
     */
    private val _securityAreasViewState = MutableStateFlow<ViewModelResult<List<SecurityArea>>?>(null)
    val securityAreasViewState: StateFlow<ViewModelResult<List<SecurityArea>>?> = _securityAreasViewState.asStateFlow()
    private val _isEditing = MutableStateFlow(false)
    val isEditing: StateFlow<Boolean> = _isEditing.asStateFlow()
    /**
     * Each request state below is null when idle, Processing while its request runs, and Success
     * or Failure until the matching reset sets it back to null.
     */
    private val _createIntegrationsViewState = MutableStateFlow<ViewModelResult<IntegrationsDto>?>(null)
    val createIntegrationsViewState: StateFlow<ViewModelResult<IntegrationsDto>?> = _createIntegrationsViewState.asStateFlow()
    private val _updateIntegrationViewState = MutableStateFlow<ViewModelResult<MessageResponse>?>(null)
    val updateIntegrationViewState: StateFlow<ViewModelResult<MessageResponse>?> = _updateIntegrationViewState.asStateFlow()
    private val _deleteIntegrationViewState = MutableStateFlow<ViewModelResult<Int>?>(null)
    val deleteIntegrationViewState: StateFlow<ViewModelResult<Int>?> = _deleteIntegrationViewState.asStateFlow()

    /** The instructions of the camera selection for the event of this flow. */
    val resourceIdForInstructionsText: Int
        get() = eventType?.getCameraInstructionStringId() ?: R.string.error_title_common

    val disconnectDevicesDialogContentStringResourceId: Int
        get() = R.string.devices_disconnect_info

    /** The instructions shown once devices are connected; [instructionsId] when the event has none of its own. */
    fun getResourceIdForDisconnectDevices(instructionsId: Int): Int =
        eventType?.getConnectedInstructionsStringId()?.takeIf { it != R.string.error_title_common } ?: instructionsId

    fun setIsEditing(editing: Boolean) {
        _isEditing.value = editing
    }

    fun setCurrentIntegration(integration: IntegrationsDto?) {
        currentIntegration = integration
    }

    fun resetCreateIntegrationsViewState() {
        _createIntegrationsViewState.value = null
    }

    fun resetUpdateIntegrationsViewState() {
        _updateIntegrationViewState.value = null
    }

    fun resetDeleteIntegrationsViewState() {
        _deleteIntegrationViewState.value = null
    }

    /** The alarm of the current house: the first hub of the house this flow is for. */
    fun setAlarmIdFromCurrentHouse() {
        // Leaves alarmId unchanged when there is no signed-in user, no such house or no alarm;
        // with several alarms, the first one is taken.
        User.currentUser()?.getHouse(houseId)?.houseAlarms()?.firstOrNull()?.let { alarmId = it.alarmId }
    }

    fun getHouseUsers(houseId: String) {
        // A user whose id is among the house owners gets the owner role and every other user gets
        // the guest role. The name joins the non-null first and last names with a space, so a user
        // with only a first name is shown by that name alone.
        val house = User.currentUser()?.getHouse(houseId)
        val users = house?.allUsers?.values?.map { user ->
            IntegrationUser(
                user.userID,
                listOfNotNull(user.firstName, user.lastName).joinToString(" "),
                if (house.owners.containsKey(user.userID)) R.string.access_access_level_owner else R.string.access_access_level_guest
            )
        } ?: emptyList()
        // Both flows get the same list; an unknown house or no signed-in user gives an empty list,
        // still reported as Success.
        _allHouseUsers.value = users
        _usersViewState.value = ViewModelResult.Success.forInitialization(users)
    }

    /** The users of the house that the alarm belongs to. */
    fun getHouseAlarmUsers(houseId: String) = getHouseUsers(houseId)

    /**
     * Publishes to the bus only on success; a failure keeps the bus's previous list and sets no
     * state here.
     */
    fun getIntegrations(houseId: String): Job = viewModelScope.launch {
        (alarmRepository.getIntegrations(houseId) as? AuResult.Success)?.let { IntegrationsEventBus.publish(it.value) }
    }

    fun getAlarmHubSecurityAreas(alarmId: String): Job = viewModelScope.launch {
        // Processing is shown first; on success the areas also go into allAreas, which the
        // connected-area lookup and the add-all create read.
        _securityAreasViewState.value = ViewModelResult.Processing.forInitialization()
        _securityAreasViewState.value = when (val result = alarmRepository.getAlarmHubSecurityAreas(alarmId)) {
            is AuResult.Success -> ViewModelResult.Success.forInitialization(result.value).also { _allAreas.value = result.value }
            is AuResult.Failure -> ViewModelResult.Failure.forInitialization(exception = result.error)
        }
    }

    fun getIntegration(integrationId: String?, integrations: List<IntegrationsDto>): IntegrationsDto? =
        integrations.firstOrNull { it.id == integrationId }

    /** The integration of [lockId] for this flow's event and action. */
    fun getConnectedIntegrationId(integrations: List<IntegrationsDto>, lockId: String): String? =
        integrations.firstOrNull {
            // All three must match; an unset eventType or actionType compares the stored type with
            // null.
            it.event.lockId == lockId && it.event.type == eventType?.name && it.action.type == actionType?.name
        }?.id

    /**
     * The given integrationId is used only while it still exists in the list. Otherwise the first
     * integration whose event lock, event device or action device ids contain deviceId is taken.
     * Example: the id of an integration deleted meanwhile falls through to that device search.
     */
    fun getIntegrationIdFromDeviceId(deviceId: String, integrationId: String?, integrations: List<IntegrationsDto>): String? =
        integrationId?.takeIf { id -> integrations.any { it.id == id } }
            ?: integrations.firstOrNull { it.event.lockId == deviceId || it.event.deviceId == deviceId || deviceId in it.action.deviceIds }?.id

    /** The house's cameras; only the outdoor ones when [outdoorOnly]. */
    fun getCameras(outdoorOnly: Boolean = false): List<Doorbell> =
        User.currentUser()?.getHouse(houseId)?.houseDoorbells().orEmpty().filter {
            // With outdoorOnly false every camera passes; with true, only the EagleDoorbell and
            // EagleOutdoor types do.
            !outdoorOnly || it.cameraType == Doorbell.CameraType.EagleDoorbell || it.cameraType == Doorbell.CameraType.EagleOutdoor
        }

    /**
     * A camera counts as connected when its id is among the action's device ids; a null
     * integration gives none.
     */
    fun getConnectedCameras(integration: IntegrationsDto?, cameras: List<Doorbell>): List<Doorbell> =
        integration?.let { dto -> cameras.filter { it.getID() in dto.action.deviceIds } } ?: emptyList()

    /**
     * An integration without user ids gives no users, and ids with no matching user in users are
     * dropped.
     */
    fun getConnectedUsers(integrationDto: IntegrationsDto?, users: List<IntegrationUser>?): List<IntegrationUser> =
        integrationDto?.event?.userIds?.let { ids -> users.orEmpty().filter { it.id in ids } } ?: emptyList()

    /** The areas that [integrationDto], or else this lock's unlock-disarm integration among [integrations], disarms. */
    fun getConnectedAreas(integrationDto: IntegrationsDto?, integrations: List<IntegrationsDto>): List<SecurityArea> {
        // Without a given integration, the first integration of this flow's lock whose action
        // disarms areas is used, and none gives an empty list. The areas come from allAreas, so
        // the result is empty until getAlarmHubSecurityAreas has succeeded.
        val integration = integrationDto ?: integrations.firstOrNull {
            it.event.lockId == lockId && it.action.type == IntegrationActionType.COMMAND_ALARM_AREA_DISARM.name
        } ?: return emptyList()
        return _allAreas.value.filter { it.areaId in integration.action.deviceIds }
    }

    /** Links this flow's lock event to disarming [securityAreas] (all of the alarm's areas when [addAll]). */
    fun createIntegrations(
        eventType: IntegrationEventType?, actionType: IntegrationActionType?, houseId: String, lockId: String,
        alarmId: String, securityAreas: List<SecurityArea>, newArmState: ArmState, addAll: Boolean
    ): Job {
        // With addAll, securityAreas is ignored and every loaded area is taken.
        val areas = if (addAll) _allAreas.value else securityAreas
        // A null event or action type is sent as an empty name.
        return create(houseId, IntegrationRequest(
            IntegrationEvent(eventType?.name.orEmpty(), lockId = lockId),
            IntegrationAction(actionType?.name.orEmpty(), areas.map { it.areaId }, alarmId, newArmState.name)
        ))
    }

    /** Links the event of [deviceId] to [cameraIds], for [users] when the event takes users. */
    fun createIntegrations(
        eventType: IntegrationEventType?, actionType: IntegrationActionType?, houseId: String, deviceId: String,
        cameraIds: List<Doorbell>, users: List<IntegrationUser>
    ): Job = create(houseId, IntegrationRequest(eventFor(eventType, deviceId, users), cameraAction(actionType, cameraIds)))

    /** Creates this flow's camera integration, or updates the current one while editing. */
    fun createOrUpdateIntegration(cameraIds: List<Doorbell>): Job =
        if (_isEditing.value) updateIntegration(currentIntegration, houseId, cameraIds, emptyList())
        else createIntegrations(eventType, actionType, houseId, deviceId ?: lockId, cameraIds, emptyList())

    /**
     * Keeps the event and action type and replaces only the target area ids.
     */
    fun updateIntegration(oldIntegrationsDto: IntegrationsDto?, houseId: String, areas: List<SecurityArea>): Job =
        update(houseId, oldIntegrationsDto) { it.copy(action = it.action.copy(deviceIds = areas.map { area -> area.areaId })) }

    fun updateIntegration(integrationDto: IntegrationsDto?, houseId: String, cameraIds: List<Doorbell>, users: List<IntegrationUser>): Job =
        update(houseId, integrationDto) {
            // Replaces users and cameras together; an empty user list is stored as null user ids,
            // and cameras without an id are dropped.
            it.copy(
                event = it.event.copy(userIds = users.map { user -> user.id }.ifEmpty { null }),
                action = it.action.copy(deviceIds = cameraIds.mapNotNull { camera -> camera.getID() })
            )
        }

    fun deleteIntegration(houseId: String, integrationId: String): Job = viewModelScope.launch {
        // Uses the event form of Processing, as create and update do, unlike the loads, which use
        // the initialization form.
        _deleteIntegrationViewState.value = ViewModelResult.Processing.forEvent()
        // Looked up before the request, so the removed integration can still be reported after it
        // leaves the list; it is null when the bus did not hold that id.
        val removed = IntegrationsEventBus.events.value.firstOrNull { it.id == integrationId }
        _deleteIntegrationViewState.value = when (val result = alarmRepository.deleteIntegration(houseId, integrationId)) {
            is AuResult.Success -> {
                // On success the integration leaves the bus list and becomes
                // disconnectedIntegration; a failure changes neither of them.
                IntegrationsEventBus.publish(IntegrationsEventBus.events.value.filter { it.id != integrationId })
                IntegrationsEventBus.disconnectedIntegration.value = removed
                ViewModelResult.Success.forEvent(result.value)
            }
            is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = result.error)
        }
    }

    private fun eventFor(eventType: IntegrationEventType?, deviceId: String, users: List<IntegrationUser>): IntegrationEvent {
        // Event types whose names begin with LOCK_ put the device id in lockId, and all others put
        // it in deviceId. For example, LOCK_DOORBELL_PRESSED sets lockId and
        // ALARM_SENSOR_ACTIVATED sets deviceId; a null event type counts as not a lock event.
        val lockEvent = eventType?.name?.startsWith("LOCK_") == true
        return IntegrationEvent(
            eventType?.name.orEmpty(),
            deviceId = deviceId.takeUnless { lockEvent },
            lockId = deviceId.takeIf { lockEvent },
            userIds = users.map { it.id }.ifEmpty { null }
        )
    }

    /**
     * Cameras without an id are left out of the action's device ids.
     */
    private fun cameraAction(actionType: IntegrationActionType?, cameras: List<Doorbell>) =
        IntegrationAction(actionType?.name.orEmpty(), cameras.mapNotNull { it.getID() })

    private fun create(houseId: String, request: IntegrationRequest): Job = viewModelScope.launch {
        _createIntegrationsViewState.value = ViewModelResult.Processing.forEvent()
        _createIntegrationsViewState.value = when (val result = alarmRepository.createIntegration(houseId, request)) {
            is AuResult.Success -> {
                // Appends the created integration to the bus list, so screens see it without
                // reloading.
                IntegrationsEventBus.publish(IntegrationsEventBus.events.value + result.value)
                ViewModelResult.Success.forEvent(result.value)
            }
            is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = result.error)
        }
    }

    private fun update(houseId: String, old: IntegrationsDto?, change: (IntegrationsDto) -> IntegrationsDto): Job = viewModelScope.launch {
        // A null integration does nothing: no request is made and no state changes.
        if (old == null) return@launch
        // The change is applied before the request, and the same updated copy is both sent and, on
        // success, stored.
        val updated = change(old)
        _updateIntegrationViewState.value = ViewModelResult.Processing.forEvent()
        _updateIntegrationViewState.value = when (val result = alarmRepository.updateIntegration(houseId, old.id, IntegrationRequest(updated.event, updated.action))) {
            is AuResult.Success -> {
                // Only the entry with the old id is replaced; currentIntegration follows it, so a
                // later edit starts from the saved values.
                IntegrationsEventBus.publish(IntegrationsEventBus.events.value.map { if (it.id == old.id) updated else it })
                currentIntegration = updated
                ViewModelResult.Success.forEvent(result.value)
            }
            is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = result.error)
        }
    }
}
