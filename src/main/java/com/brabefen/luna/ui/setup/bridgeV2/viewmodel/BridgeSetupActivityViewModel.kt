/*
 * Drives a bridge setup wizard. The screen hands the step it just finished to submitStepResult,
 * which posts the next step on viewState. loadImageResource separately fetches device resources on
 * the injected dispatcher and posts the artwork and instruction content on imageResource. Both
 * read bridgeSetupType, which comes from the SavedStateHandle key "bridge_setup_type" written by
 * setInitializedData. Because that value is read lazily and the first result is cached,
 * setInitializedData has to run before anything reads bridgeSetupType. While the type is null,
 * both entry points return without posting anything.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import android.app.Application

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.R
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorAction
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorType
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.bridgeV2.model.CheckPermissionAction
import com.brabefen.luna.ui.setup.bridgeV2.model.InstallInstructionAction
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * [BridgeSetupActivityViewModel] Manage the state for Bridge Setup flow
 */
@HiltViewModel
class BridgeSetupActivityViewModel @Inject constructor(
    application: Application,
    private val savedStateHandle: SavedStateHandle,
    // repository
    val deviceResourceRepository: DeviceResourceRepository,
    val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher,
) : AndroidViewModel(application) {


    /**
     * Starts as a Processing initialization state at progress 0 until the first step is submitted.
     * Every later write uses the value setter rather than postValue, so submitStepResult and its
     * handlers must be called on the main thread.
     */
    private var _viewState = MutableLiveData<ViewModelResult<BridgeSetupStep>>(ViewModelResult.Processing.forInitialization(0f))
    val viewState: LiveData<ViewModelResult<BridgeSetupStep>>
        get() = _viewState

    /**
     * Has no initial value, so observers see nothing until loadImageResource completes. It is
     * written only with postValue, because the writes happen inside a coroutine on the injected
     * dispatcher.
     */
    private val _imageResource = MutableLiveData<ViewModelResult<DeviceImageResource>>()
    val imageResource: LiveData<ViewModelResult<DeviceImageResource>>
        get() = _imageResource

    /**
     * Kotlin's lazy caches whatever the first read returns, including null. If this is read before
     * setInitializedData has stored a type, it stays null for the life of this view model
     * instance, even after the key is set. The error is logged only on that first read.
     */
    private val bridgeSetupTypeLazy = lazy {
        savedStateHandle.get<BridgeSetupType>("bridge_setup_type").also {
            if (it == null) {
                LOG.error("bridgeSetupType is null")
            }
        }
    }
    val bridgeSetupType: BridgeSetupType? by bridgeSetupTypeLazy

    /**
     * Content for the setup screen. LocalResource holds bundled drawable and string ids and is
     * used when the resource fetch fails. RemoteResource holds fetched URLs and text for Coronado
     * and Cancri bridges. VenusResource carries no data and is used for every other bridge type
     * when the fetch succeeds.
     */
    sealed class DeviceImageResource {
        data class LocalResource(
            @DrawableRes val backgroundImage: Int,
            @StringRes val installInstructionContent: Int,
            @StringRes val bridgeSetupInstructionsContinue: Int = R.string.ml_root_btn_setup_continue,
            @StringRes val exitMaterialDialogContent: Int = R.string.confirmdialog_bod_1
        ) : DeviceImageResource()

        /**
         * loadImageResource fills these fields by position. instructionUrl is always null there,
         * installInstructionContent gets the first registration step's description, and
         * getHelpContent gets the second step's description.
         */
        data class RemoteResource(
            val backgroundImage: String,
            val productImage: String,
            val instructionUrl: String?,
            val installInstructionContent: String?,
            val getHelpContent: String?,
            val learnMoreUrl: String?,
            @StringRes val exitMaterialDialogContent: Int = R.string.confirmdialog_bod_2
        ) : DeviceImageResource()

        object VenusResource : DeviceImageResource()
    }

    fun loadImageResource() {
        val setupType = bridgeSetupType ?: return
        viewModelScope.launch(dispatcher) {
            // A new bridge is looked up by serial number or universal device id through the helper
            // below. An existing bridge is looked up by serial number only.
            val result = when (setupType) {
                is BridgeSetupType.SetupNewBridge -> {
                    getNewBridgeDeviceResources(setupType)
                }
                is BridgeSetupType.SetupExistBridge -> {
                    deviceResourceRepository.getDeviceResourcesCoroutine(null, setupType.serialNumber, null)
                }
            }

            when (result) {
                is AuResult.Success -> {
                    // Value of the installation instruction steps, warning: this may contain multiple items, but we only display the first 2
                    var installInstructionOne: String? = null
                    var installInstructionTwo: String? = null
                    // Only the first two registration steps are used. With three steps, the text
                    // comes from steps[0] and steps[1]. With one step, the second value stays
                    // null. With a null or empty list, both values stay null.
                    val steps = result.value.registrationSteps
                    if (!steps.isNullOrEmpty()) {
                        installInstructionOne = steps[0].contents?.description
                        if (steps.size > 1) {
                            installInstructionTwo = steps[1].contents?.description
                        }
                    }

                    // in current, the result can be differ depending on bridge type
                    val bridgeType = setupType.getBridgeType()
                    // Missing background or product image URLs become empty strings, because
                    // RemoteResource requires non-null values for those two fields.
                    if (BridgeType.isCoronado(bridgeType) || BridgeType.isCancri(bridgeType)) {
                        _imageResource.postValue(ViewModelResult.Success.forEvent(
                            DeviceImageResource.RemoteResource(
                                result.value.backgroundImage ?: "",
                                result.value.mainImageUrls?.productImage ?: "",
                                null,
                                installInstructionOne,
                                installInstructionTwo,
                                result.value.webUrlsModel?.learnMoreUrl
                            )
                        ))
                    } else {
                        // Any bridge type other than Coronado or Cancri ignores the fetched
                        // content and gets the data-less VenusResource.
                        _imageResource.postValue(ViewModelResult.Success.forEvent(
                            DeviceImageResource.VenusResource
                        ))
                    }
                }
                is AuResult.Failure -> {
                    // default image resource
                    LOG.info("default image resource")
                    val bridgeType = setupType.getBridgeType()
                    // This fallback also covers the helper's own Failure when no identifier is
                    // available. Coronado and Cancri each get their own instruction text and
                    // confirmdialog_bod_2 for the exit dialog. Every other type gets the generic
                    // instruction text and confirmdialog_bod_1.
                    if (BridgeType.isCoronado(bridgeType)) {
                        _imageResource.postValue(ViewModelResult.Success.forEvent(
                            DeviceImageResource.LocalResource(
                                R.drawable.ic_bridge_big,
                                R.string.devicedetail_bod_instruction_coronado_ongoing_ounting,
                                R.string.ml_root_btn_setup_continue,
                                R.string.confirmdialog_bod_2
                            )
                        ))
                    } else if (BridgeType.isCancri(bridgeType)) {
                        _imageResource.postValue(ViewModelResult.Success.forEvent(
                            DeviceImageResource.LocalResource(
                                R.drawable.ic_bridge_big,
                                R.string.devicedetail_bod_instruction_cancri_ongoing_ounting,
                                R.string.ml_root_btn_setup_continue,
                                R.string.confirmdialog_bod_2
                            )
                        ))
                    } else {
                        _imageResource.postValue(ViewModelResult.Success.forEvent(
                            DeviceImageResource.LocalResource(
                                R.drawable.ic_bridge_big,
                                R.string.devicedetail_bod_instruction_ongoing_ounting,
                                R.string.ml_root_btn_setup_continue,
                                R.string.confirmdialog_bod_1

                            )
                        ))
                    }
                }
            }
        }
    }

    // Looks up resources by serial number first, then by universal device id
    private suspend fun getNewBridgeDeviceResources(
        setupNewBridge: BridgeSetupType.SetupNewBridge
    ): AuResult<DeviceResourcesResponse> {
        // The serial number takes priority, and a blank value counts as absent. For example, a
        // serial of "" with a universal device id of "X" skips this branch and looks up by "X".
        if (!setupNewBridge.serialNumber.isNullOrBlank()) {
            return deviceResourceRepository.getDeviceResourcesCoroutine(null, setupNewBridge.serialNumber, null, true)
        }
        if (!setupNewBridge.universalDeviceID.isNullOrBlank()) {
            return deviceResourceRepository.getDeviceResourcesCoroutine(setupNewBridge.universalDeviceID, null, null, true)
        }
        // With neither identifier present, no repository call is made, and the caller falls
        // through to the local fallback resources.
        return AuResult.Failure(Error("serial number or universal device id is null"))
    }

    /**
     * Public methods to initialize and update the states
     */
    fun setInitializedData(bridgeSetupType: BridgeSetupType) {
        // Only writes the saved state. If bridgeSetupType has already been read and cached as
        // null, this write has no effect on it.
        savedStateHandle["bridge_setup_type"] = bridgeSetupType
    }

    /**
     * Acts as the wizard's transition table: each finished step maps to at most one newly posted
     * step. Steps that carry an action field are passed to the handlers below, and a null action
     * posts nothing.
     */
    fun submitStepResult(currentStep: BridgeSetupStep) {
        val setupType = bridgeSetupType ?: return
        when (currentStep) {
            is BridgeSetupStep.CheckPermission -> {
                handleCheckPermission(currentStep)
            }
            is BridgeSetupStep.BridgeSetupIntro -> {
                // The next screen starts with both trailing fields null, so it has no action or
                // URL yet. It resubmits itself with an action once the user chooses one.
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.BridgeSetupInstallInstruction(currentStep.bridgeSetupType, null, null)
                )
            }
            is BridgeSetupStep.BridgeSetupInstallInstruction -> {
                handleInstallInstruction(currentStep)
            }
            is BridgeSetupStep.Cancel -> {
                // Wraps the step being cancelled with confirmed set to false. Only a resubmission
                // with confirmed set to true posts Canceled. An unconfirmed resubmission posts
                // nothing, which leaves the wizard where it was.
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.CancellationRequested(currentStep, false)
                )
            }
            is BridgeSetupStep.CancellationRequested -> {
                if (currentStep.confirmed) {
                    _viewState.value = ViewModelResult.Success.forEvent(
                        BridgeSetupStep.Canceled
                    )
                }
            }
            is BridgeSetupStep.BridgeSetupProvision -> {
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.BridgeSetupScanDevices(currentStep.bridgeSetupType, null)
                )
            }
            is BridgeSetupStep.BridgeSetupScanDevices -> {
                // check if there is error first
                if (currentStep.errorType != null) {
                    // The error step is built with the stored setupType, not the one carried by
                    // currentStep.
                    postErrorState(setupType, currentStep.errorType)
                } else {
                    // If the setup type already has a lock id, the lock choice is skipped and the
                    // flow finishes directly. A null or empty lock id leads to
                    // BridgeSetupChooseLock instead.
                    if (!currentStep.bridgeSetupType.lockId.isNullOrEmpty()) {
                        _viewState.value = ViewModelResult.Success.forEvent(
                            BridgeSetupStep.Finish(currentStep.bridgeSetupType)
                        )
                    } else {
                        _viewState.value = ViewModelResult.Success.forEvent(
                            BridgeSetupStep.BridgeSetupChooseLock(currentStep.bridgeSetupType, null)
                        )
                    }
                }
            }
            is BridgeSetupStep.BridgeSetupChooseLock -> {
                if (currentStep.errorType != null) {
                    postErrorState(setupType, currentStep.errorType)
                } else {
                    _viewState.value = ViewModelResult.Success.forEvent(
                        BridgeSetupStep.Finish(currentStep.bridgeSetupType)
                    )
                }
            }
            is BridgeSetupStep.BridgeSetupRegister -> {
                if (currentStep.errorType != null) {
                    postErrorState(setupType, currentStep.errorType)
                } else {
                    // After a successful registration, a new bridge finishes immediately. An
                    // existing bridge goes on to the Bluetooth test signal step.
                    when (currentStep.bridgeSetupType) {
                        is BridgeSetupType.SetupNewBridge -> {
                            _viewState.value = ViewModelResult.Success.forEvent(
                                BridgeSetupStep.Finish(currentStep.bridgeSetupType)
                            )
                        }
                        is BridgeSetupType.SetupExistBridge -> {
                            _viewState.value = ViewModelResult.Success.forEvent(
                                BridgeSetupStep.BridgeBluetoothTestSignal(currentStep.bridgeSetupType)
                            )
                        }
                    }
                }
            }
            is BridgeSetupStep.ErrorState -> {
                handleErrorState(currentStep)
            }
            // The other steps (test signal, finish, cancelled, help, links) are the screen's to act on.
            else -> {}
        }
    }

    /**
     * The error step is posted with a null action. handleErrorState therefore ignores it until the
     * screen resubmits it with RETRY, QUIT or the get-help action.
     */
    private fun postErrorState(setupType: BridgeSetupType, bridgeErrorType: BridgeErrorType?) {
        _viewState.value = ViewModelResult.Success.forEvent(
            BridgeSetupStep.ErrorState(setupType, bridgeErrorType, null)
        )
    }

    // Action Handlers
    // A set of handlers which is used to handle the action in the [BridgeSetupStep]
    private fun handleErrorState(errorState: BridgeSetupStep.ErrorState) {
        when (errorState.action) {
            BridgeErrorAction.RETRY -> {
                // Retrying restarts the flow at the permission check, not at the step that failed.
                requestPermissionCheck(errorState.bridgeSetupType)
            }
            BridgeErrorAction.QUIT -> {
                _viewState.value = ViewModelResult.Success.forEvent(BridgeSetupStep.Canceled)
            }
            BridgeErrorAction.NO_DEVICE_MULTI_DEVICE_BRIDGE_GET_HELP -> {
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.NoDeviceMultiDeviceBridgeGetHelp(errorState.bridgeSetupType)
                )
            }
            null -> {
                // Do nothing
            }
        }
    }

    /**
     * OPEN_LINK without a URL is silently ignored. NEXT_STEP builds the provision step from the
     * stored setupType rather than from the step's own type.
     */
    private fun handleInstallInstruction(currentStep: BridgeSetupStep.BridgeSetupInstallInstruction) {
        val setupType = bridgeSetupType ?: return
        when (currentStep.action) {
            InstallInstructionAction.OPEN_LINK -> {
                if (currentStep.url != null) {
                    _viewState.value = ViewModelResult.Success.forEvent(
                        BridgeSetupStep.OpenLink(currentStep.bridgeSetupType, currentStep.url)
                    )
                }
            }
            InstallInstructionAction.NEXT_STEP -> {
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.BridgeSetupProvision(setupType)
                )
            }
            null -> {
                // Do nothing
            }
        }
    }

    private fun handleCheckPermission(currentStep: BridgeSetupStep.CheckPermission) {
        when (currentStep.action) {
            CheckPermissionAction.APPROVED -> {
                handleApprovedPermission(currentStep)
            }
            CheckPermissionAction.QUIT -> {
                _viewState.value = ViewModelResult.Success.forEvent(BridgeSetupStep.Canceled)
            }
            null -> {
                // Do nothing
            }
        }
    }

    private fun handleApprovedPermission(currentStep: BridgeSetupStep.CheckPermission) {
        val setupType = bridgeSetupType ?: return
        // The branch is chosen from the type carried by the step, but the next step is built from
        // the stored setupType. When both are the same, new bridges go to the intro and existing
        // bridges go straight to registration.
        when(currentStep.bridgeSetupType) {
            is BridgeSetupType.SetupNewBridge -> {
                _viewState.value = ViewModelResult.Success.forEvent(BridgeSetupStep.BridgeSetupIntro(setupType))
            }
            is BridgeSetupType.SetupExistBridge -> {
                _viewState.value = ViewModelResult.Success.forEvent(
                    BridgeSetupStep.BridgeSetupRegister(setupType, null)
                )
            }
        }
    }

    /**
     * The third argument is passed as true here, whereas the ErrorState that leads to this call is
     * built with a null action.
     */
    private fun requestPermissionCheck(setupType: BridgeSetupType) {
        _viewState.value = ViewModelResult.Success.forEvent(
            BridgeSetupStep.CheckPermission(setupType, null, true)
        )
    }

    @Suppress("SwallowedException")
    companion object {
        /**
         * The logger is named after the class's simple name, not its fully qualified name.
         */
        val LOG: Logger = LoggerFactory.getLogger(BridgeSetupActivityViewModel::class.simpleName)
    }
}
