/*
 * Drives an installation-instructions setup screen. On creation it reads device identifiers, the
 * installation type and the lock capabilities from SavedStateHandle, copies the type into the UI
 * state, and fetches device resources from the repository. After a successful fetch the response
 * is kept in resourcesResponse, and the installation type decides whether the screen is restyled
 * or a navigation event is emitted at once; a failed fetch puts error data into the state. Button
 * clicks read the same saved fields to place a one-shot event in the single state flow, and the
 * screen must clear that event with resetEvent once it has handled it.
 */
package com.brabefen.luna.ui.setup.reskin.installation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.ui.setup.reskin.installation.InstallationInstructionEvent.ViewInstallationInstruction
import com.brabefen.luna.ui.setup.reskin.installation.InstallationInstructionEvent.ViewWebPage
import com.brabefen.luna.ui.setup.reskin.lock.LockSetupReskinnedViewModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.FlavorType
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.utils.mapToError
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The initial UI state is passed in at creation through the assisted factory. The repository, the
 * saved state and the URL creator are injected.
 */
@HiltViewModel(assistedFactory = InstallationInstructionReskinnedViewModelFactory::class)
class InstallationInstructionReskinnedViewModel @AssistedInject constructor(
    @Assisted private val initialState: InstallationInstructionUiState,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val savedStateHandle: SavedStateHandle,
    private val brandedUrlCreator: BrandedUrlCreator
) :
    ViewModel() {

    companion object {
        /**
         * Used only to report an installation type that matches no branch, including null.
         */
        val LOG: Logger = LoggerFactory.getLogger(InstallationInstructionReskinnedViewModel::class.java)
    }

    /**
     * Stays null until getSetupResource succeeds. The styling functions read image and caption
     * fields from it, so with no response those fields are set to null.
     */
    private var resourcesResponse: DeviceResourcesResponse? = null

    // Support URL
    private val supportUrl = lazy { createSupportUrl() }
    /**
     * The branded URL is built on the first call and then reused, so BrandedUrlCreator is asked
     * for it at most once per view model.
     */
    fun getSupportUrl(): String = supportUrl.value

    // State Management
    private val mutableViewState = MutableStateFlow(initialState)
    /**
     * The screen collects this read-only view. Any event placed in it stays there until resetEvent
     * clears it.
     */
    val viewState: StateFlow<InstallationInstructionUiState> = mutableViewState.asStateFlow()

    /**
     * Each key is read once, at construction. A missing key leaves the field null, and that null
     * is passed as it is to the repository and into the events.
     */
    private var serialNum: String? =
        savedStateHandle.get<String>("serialNum")
    private var udId: String? =
        savedStateHandle.get<String>("udId")
    /**
     * A null type falls into the else branches of navigateByInstallationType and onPrimaryClick.
     * Those branches only log, so the state does not change.
     */
    private var installationType: InstallationInstructionReskinnedType? =
        savedStateHandle.get<InstallationInstructionReskinnedType>("INSTALLATION_TYPE_KEY")
    private var lockCapabilities: LockCapabilities? =
        savedStateHandle.get<LockCapabilities>("LOCK_CAPABILITY_KEY")
    private var hostHardwareId: String? =
        savedStateHandle.get<String>("hostHardwareID")

    /**
     * The type is put into the state before the fetch starts, so the screen already knows it while
     * isLoading is true.
     */
    init {
        mutableViewState.update { it.copy(installationInstructionType = installationType) }
        getSetupResource()
    }

    /**
     * Called only through the lazy supportUrl.
     */
    private fun createSupportUrl(): String {
        return brandedUrlCreator.getBrandedUri(Urls.SUPPORT).toString()
    }

    /**
     * Shared by both door position sensor types. It shows the product image from the response next
     * to the generic title and button texts.
     */
    private fun loadProductImage() = viewModelScope.launch {
        val url = resourcesResponse?.mainImageUrls?.productImage
        mutableViewState.update {
            it.copy(
                productImageUrl = url,
                heroTitle = R.string.smart_lock_setup_support_installation_generic_heroTitle,
                titleTextId = R.string.label_installation_instructions,
                primaryButtonText = R.string.label_get_instructions,
                defaultCallButtonText = R.string.smart_lock_setup_support_installation_lock_optional_default_call_button_text
            )
        }
    }

    /**
     * Used for DOOR_SENSE. It sets a sensor icon and the airgap hero title and leaves
     * productImageUrl as it was.
     */
    private fun applyDoorSenseStyle() = viewModelScope.launch {
        mutableViewState.update {
            it.copy(
                sensorIcon = R.drawable.ic_mel_sensor,
                heroTitle = R.string.smart_lock_setup_support_installation_airgap_heroTitle,
                titleTextId = 2132084516,
                primaryButtonText = R.string.label_get_instructions,
                defaultCallButtonText = R.string.smart_lock_setup_support_installation_lock_optional_default_call_button_text
            )
        }
    }

    /**
     * Runs only after a successful fetch, so resourcesResponse is already set when the chosen
     * branch reads it. For LOCK the result can be an immediate navigation event rather than a
     * restyle.
     */
    private fun navigateByInstallationType() {
        when (installationType) {
            InstallationInstructionReskinnedType.LOCK -> handleOptionalButton()

            InstallationInstructionReskinnedType.DOOR_SENSE -> applyDoorSenseStyle()

            InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_TILT, InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_MAGNET -> loadProductImage()

            else -> LOG.error("installationType was null or empty")
        }
    }

    /**
     * Decides what a lock shows right after loading. Take a non-GATEMAN build with
     * showInstallationOptionalButton = true. A non-standalone lock with a non-blank host guide URL
     * gets an instruction event with the secondary button. The same lock with a blank or missing
     * URL gets the support page with the flag true. A standalone lock gets the instruction event
     * whatever the URL is.
     */
    private fun handleOptionalButton() = viewModelScope.launch {
        // The GATEMAN flavor never emits an event here. It shows the product image and the
        // precaution caption with a continue button, and its primary click goes straight to
        // GoToNextStep.
        if (BuildConfig.FLAVOR_TYPE == FlavorType.GATEMAN) {
            mutableViewState.update {
                it.copy(
                    productImageUrl = resourcesResponse?.mainImageUrls?.productImage,
                    imageCaption = resourcesResponse?.precautionSetupScreen,
                    heroTitle = R.string.smart_lock_setup_support_installation_generic_heroTitle,
                    primaryButtonText = R.string.label_continue
                )
            }
        } else {
            // Comparing with == true makes a null response, null web URLs or a null or blank guide
            // URL all fail this test, so that case moves on to the support-page branch.
            if (!isStandaloneLock() && lockCapabilities?.showInstallationOptionalButton == true &&
                resourcesResponse?.webUrlsModel?.hostLockInstallationGuideUrl?.isNotBlank() == true
            ) {
                mutableViewState.update {
                    it.copy(
                        event = ViewInstallationInstruction(
                            serialNumber = serialNum,
                            udId = udId,
                            hostHardwareId = hostHardwareId,
                            showOptionalSecondaryButton = true,
                            type = InstallInstructionsType.LockInstallInstructions
                        )
                    )
                }
            } else if (!isStandaloneLock() && lockCapabilities?.showInstallationOptionalButton == true) {
                mutableViewState.update {
                    it.copy(
                        event = ViewWebPage(
                            getSupportUrl(),
                            true
                        )
                    )
                }
            } else if (isStandaloneLock() && lockCapabilities?.showInstallationOptionalButton == true) {
                mutableViewState.update {
                    it.copy(
                        event = InstallationInstructionEvent.ViewInstallationInstruction(
                            serialNumber = serialNum,
                            udId = udId,
                            hostHardwareId = hostHardwareId,
                            showOptionalSecondaryButton = true,
                            type = InstallInstructionsType.LockInstallInstructions
                        )
                    )
                }
            } else {
                // Reached when showInstallationOptionalButton is false or null, whether or not the
                // lock is standalone. The screen then stays up and waits for a primary click.
                mutableViewState.update {
                    it.copy(
                        sensorIcon = 2131231358,
                        heroTitle = R.string.smart_lock_setup_support_installation_generic_heroTitle,
                        titleTextId = R.string.label_installation_instructions,
                        primaryButtonText = R.string.label_get_instructions,
                        defaultCallButtonText = R.string.smart_lock_setup_support_installation_lock_optional_default_call_button_text
                    )
                }
            }
        }
    }

    /**
     * Null capabilities count as not standalone.
     */
    private fun isStandaloneLock(): Boolean = lockCapabilities?.standalone == true

    /**
     * Public and returns a Job, so callers can run it again or wait for it to finish. The init
     * block runs it once.
     */
    fun getSetupResource(): Job = viewModelScope.launch {
        mutableViewState.update { it.copy(isLoading = true) }

        // The identifiers may be null here; they are passed through unchanged.
        val result = deviceResourceRepository.getDeviceResourcesCoroutine(
            udId,
            serialNum,
            hostHardwareId,
            withRegistrationSteps = true
        )
        val operationType = OperationType.EVENT
        // An exception thrown while handling the result is turned into errorData in the same way
        // as a repository Failure.
        try {
            when (result) {
                is AuResult.Success -> {
                    resourcesResponse = result.value
                    navigateByInstallationType()
                    ViewModelResult.Success(operationType, Unit, null)
                }

                is AuResult.Failure -> {
                    // The failure is wrapped with OperationType.EVENT and the default supplemental
                    // error-code mapper. Only the mapped cause reaches the UI state.
                    val exception = ViewModelException(
                        operationType,
                        result.error,
                        DefaultSupplementalErrorCodeMapper(result.error),
                        null
                    )
                    mutableViewState.update {
                        it.copy(
                            errorData = exception.cause.mapToError()
                        )
                    }
                    ViewModelResult.Failure(exception)
                }
            }
        } catch (e: Exception) {
            val exception = ViewModelException(
                operationType,
                e,
                DefaultSupplementalErrorCodeMapper(e),
                null
            )
            mutableViewState.update {
                it.copy(
                    errorData = exception.cause.mapToError()
                )
            }
            ViewModelResult.Failure(exception)
        }

        // Runs after both the success path and the error paths, so the loading flag is cleared
        // whatever the outcome.
        mutableViewState.update { it.copy(isLoading = false) }
    }

    /**
     * Serves both door position sensor types. showOptionalSecondaryButton is false here, unlike
     * the events that handleOptionalButton emits automatically.
     */
    private fun emitInstallInstruction(type: InstallInstructionsType) {
        mutableViewState.update {
            it.copy(
                event = ViewInstallationInstruction(
                    serialNumber = serialNum,
                    udId = udId,
                    hostHardwareId = hostHardwareId,
                    showOptionalSecondaryButton = false,
                    type = type
                )
            )
        }
    }

    /**
     * Same event shape as emitInstallInstruction, fixed to the DoorSense instruction type.
     */
    private fun emitDoorSenseInstruction() {
        mutableViewState.update {
            it.copy(
                event = ViewInstallationInstruction(
                    serialNumber = serialNum,
                    udId = udId,
                    hostHardwareId = hostHardwareId,
                    showOptionalSecondaryButton = false,
                    type = InstallInstructionsType.DoorSenseInstallInstructions
                )
            )
        }
    }

    /**
     * A standalone lock gets in-app lock instructions. Any other lock gets the support page with
     * its flag false, whereas handleOptionalButton passes true.
     */
    private fun emitLockInstruction() {
        if (isStandaloneLock()) {
            mutableViewState.update {
                it.copy(
                    event = ViewInstallationInstruction(
                        serialNumber = serialNum,
                        udId = udId,
                        hostHardwareId = hostHardwareId,
                        showOptionalSecondaryButton = false,
                        type = InstallInstructionsType.LockInstallInstructions
                    )
                )
            }
        } else {
            mutableViewState.update { it.copy(event = InstallationInstructionEvent.ViewWebPage(getSupportUrl(), false)) }
        }
    }

    /**
     * Click handling mirrors the loading flow. GATEMAN always moves to the next step; other builds
     * map each installation type to its own instruction event.
     */
    fun onPrimaryClick() {
        if (BuildConfig.FLAVOR_TYPE == FlavorType.GATEMAN) {
            mutableViewState.update { it.copy(event = InstallationInstructionEvent.GoToNextStep) }
        } else {
            when (installationType) {
                InstallationInstructionReskinnedType.LOCK -> emitLockInstruction()
                InstallationInstructionReskinnedType.DOOR_SENSE -> emitDoorSenseInstruction()
                InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_TILT -> emitInstallInstruction(
                    InstallInstructionsType.DpsTiltInstallInstructions
                )

                InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_MAGNET -> emitInstallInstruction(
                    InstallInstructionsType.DpsMagnetInstallInstructions
                )

                else -> LOG.error("installationType was null or empty")
            }
        }
    }

    /**
     * Always moves to the next step, whatever the flavor or installation type.
     */
    fun onSecondaryClick() {
        mutableViewState.update { it.copy(event = InstallationInstructionEvent.GoToNextStep) }
    }

    /**
     * Must be called after an event is consumed. Otherwise the event stays in the state and a new
     * collector, for example after a configuration change, receives it again.
     */
    fun resetEvent() {
        mutableViewState.update { it.copy(event = null) }
    }
}
