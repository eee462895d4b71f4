package com.brabefen.luna.windowactuators.dashboard.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The dispatcher is injected without a qualifier, so Hilt needs exactly one unqualified
 * CoroutineDispatcher binding.
 */
@HiltViewModel
class WindowActuatorDashboardViewModel @Inject constructor(
    application: Application,
    private val dispatcher: CoroutineDispatcher,
    private val systemRepository: WindowActuatorSystemRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val otaRepository: WindowActuatorOtaRepository,
    private val houseRepository: HouseRepository
) : AndroidViewModel(application)  {
    /**
     * Since ViewState is sealed, adding a subclass breaks any `when` over it that is used as an
     * expression without an else branch.
     */
    sealed class ViewState {
        /**
         * Object states are single instances. Data-class states are equal whenever all their
         * fields match.
         */
        object Initialization : ViewState()
        
        data class DashBoardOffline(
            val supportOmni: Boolean
        ) : ViewState()

        /**
         * emptyScreenType has no default but follows a defaulted flag, so leaving out hasOtaUpdate
         * means passing emptyScreenType by name.
         */
        data class DashBoardEmpty(
            val isOwner: Boolean,
            val hasOtaUpdate: Boolean = false,
            val emptyScreenType: EmptyScreenType
        ) : ViewState()

        /**
         * The two multiple-device flags default to null, not false, so each can be unset, true or
         * false.
         */
        data class DashBoardListAndOfflineAndObstructedData(
            val isOwner: Boolean,
            val list: WindowActuatorDashBoardListData,
            val isMultipleDevicesOffline: Boolean? = null,
            val isMultipleDevicesObstructed: Boolean? = null,
            val singleOfflineName: String = "",
            val singleObstructedName: String = "",
            val hasOtaUpdate: Boolean = false,
            val hasOtaSuccess: Boolean = false,
            val hasOtaFailure: Boolean = false,
            val failedList: List<OtaStatusDetail> = listOf()
        ) : ViewState()

        data class OpenOperationPanel(
            val type: AAEDeviceType?,
            val index: Int,
            val list: WindowActuatorDashBoardListData
        ) : ViewState()

        object OtaSuccessState : ViewState()

        data class OtaFailureState(
            val failedList: List<OtaStatusDetail>
        ) : ViewState()

        object HidePelneTroWindowControlModal: ViewState()
    }

    enum class EmptyScreenType {
        ONLY_SUPPORT_WINDOW_ACTUATOR,
        NO_DEVICE_CONNECTED,
        ONLY_LOCK_CONNECTED
    }

    private var hasLoaded = false

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so every
     * reader must run after the assignment.
     */
    lateinit var actuatorName: String
}
