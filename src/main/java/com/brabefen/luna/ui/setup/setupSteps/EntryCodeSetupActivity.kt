/*
 * Runs a Compose entry-code setup screen for one lock. It reads the serial number, lock id, house
 * id and setup extras that createIntent stores, builds an EntryCodeViewModel and a
 * DeviceResourceViewModel from them, then hosts a navigation graph of intro, input, success,
 * complete and three error routes. The shared Compose state holders are created once in
 * setContent, handed to entryCodeSetupEffect and passed on to the routes. Public methods such as
 * onSkip, entryCodeSetupFinish and setUpGuestAccess set the activity result. mLockId must be
 * assigned before the lazy entry code view model is first touched.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.app.Activity
import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.setupFlows.KeypadSetupDataProvider
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt injects brandedUrlCreator and supplies the assisted factories used by withCreationCallback,
 * so both are available once super.onCreate has returned.
 */
@AndroidEntryPoint
class EntryCodeSetupActivity : IKeypadSetup, ComponentActivity() {

    companion object {

        /**
         * Custom result code that onSkip returns outside the setup flow, so the caller can tell a
         * skipped code apart from RESULT_OK (-1).
         */
        const val FAILED_CREATE_ENTRY_CODE = 1004

        /**
         * Each extra key written here must match the key read in onCreate or in the
         * entryCodeViewModel extras producer. A null houseId, setup response or data provider is
         * stored as a null extra and read back as null. For example, houseId = null ends up as
         * mHouseId = "".
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            deviceSerialNumber: String,
            lockId: String,
            houseId: String? = null,
            setupResourceResponse: SetupResourcesResponse? = null,
            keypadSetupDataProvider: KeypadSetupDataProvider? = null,
            accessControlModelType: AccessControlModelType = AccessControlModelType.TYPE_ENTRYCODE,
            isFromSetupFlow: Boolean  = false,
            skipCodeCompleteScreen: Boolean = false
        ): Intent {
            return Intent(
                context,
                EntryCodeSetupActivity::class.java
            ).putExtra("deviceSerialNumberIdentifier", deviceSerialNumber)
                .putExtra("lockIdNumberIdentifier", lockId)
                .putExtra("houseIdNumberIdentifier", houseId)
                .putExtra("Setup_Resource_Response", setupResourceResponse)
                .putExtra("Keypad_Setup_Data_Provider", keypadSetupDataProvider)
                .putExtra("accessControlModelType", accessControlModelType)
                .putExtra("isFromSetupFlow", isFromSetupFlow)
                .putExtra("skipCodeCompleteScreen", skipCodeCompleteScreen)
        }

        private val LOGGER: Logger = LoggerFactory.getLogger(EntryCodeSetupActivity::class.java)
    }

    /**
     * Used only by the fallback branch of onGetHelp.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Assigned in onCreate only when the lock id extra is non-blank, and reading it before that
     * throws. The lazy view model and navigateToHouseLockScreen both depend on it.
     */
    lateinit var mLockId: String
    /**
     * Compared against fixed device names in onGetHelp and isDeviceNameSupported. Because it is
     * lateinit, it must be assigned before either of them runs.
     */
    lateinit var deviceName: String
    private lateinit var mHouseId: String
    /**
     * Created lazily on first access, and the producer reads mLockId and the current user at that
     * moment. The access control type comes from the Serializable extra. It falls back to
     * TYPE_ENTRYCODE when the extra is missing, as when the activity is started without
     * createIntent.
     */
    private val entryCodeViewModel by viewModels<EntryCodeViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<EntryCodeViewModelFactory> {
            it.create(
                isFromLockTab = true,
                lockId = mLockId,
                userId = User.currentUser().userID,
                isLocalLockUser = false,
                accessControlModelType = (intent.extras?.getSerializable("accessControlModelType")
                    ?: AccessControlModelType.TYPE_ENTRYCODE) as AccessControlModelType
            )
        }

    })
    /**
     * Built eagerly in onCreate from the serial number through its assisted factory.
     */
    private lateinit var deviceResourceViewModel: DeviceResourceViewModel

    private var pendingFlag = false

    /**
     * Non-null only when the caller passed setup resources. It decides both where the help URL
     * comes from and whether entryCodeSetupFinish tells the caller to continue setup.
     */
    private var setupResourceResponse: SetupResourcesResponse? = null
    private var keypadSetupDataProvider: KeypadSetupDataProvider? = null
    private var isFromSetupFlow: Boolean = false
    var skipCodeCompleteScreen: Boolean = false

    /**
     * Prefers the entry-code help URL carried in the setup resources. Without one, it picks a
     * branded help URL by deviceName: "unity" opens the ASSURE1 help, and any unlisted name opens
     * the generic entry code page.
     */
    fun onGetHelp() {
        if (setupResourceResponse?.appDevices?.webUrlsModel?.entryCodeFailsToUnlockDoor != null) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(setupResourceResponse?.appDevices?.webUrlsModel?.entryCodeFailsToUnlockDoor)
                )
            )
        } else {
            when (deviceName) {
                "mercury" -> startActivity(brandedUrlCreator.getBrandedIntent(Urls.MERCURY_ENTRY_CODE_HELP))
                "unity" -> startActivity(brandedUrlCreator.getBrandedIntent(Urls.ASSURE1_ENTRY_CODE_HELP))
                else -> startActivity(brandedUrlCreator.getBrandedIntent(Urls.ENTRY_CODE))
            }
        }
    }

    /**
     * Wraps the shared ErrorScreen. The primary button retries and the secondary button opens
     * help. The tertiary skip button is wired to onSkip but hidden by showTertiaryButton = false.
     */
    @Composable
    fun EntryCodeErrorScreen(
        deviceSerialNumberIdentifier: String,
        errorMessage: String,
        onRetry: () -> Unit,
        onGetHelp: () -> Unit
    ) {
        val isMercKeypad: Boolean = SerialNumberCollectorUtil.isMercuryKeypad(deviceSerialNumberIdentifier)

        ErrorScreen(
            title = stringResource(id = 2132084924),
            onSecondaryButtonClick = onGetHelp,
            message = errorMessage,
            onTertiaryButton = ::onSkip,
            primaryButtonText = stringResource(id = R.string.try_again_button_label),
            secondaryButtonText = stringResource(id = 2132086986),
            onPrimaryButtonClick = onRetry,
            showSecondaryButton = true,
            showTertiaryButton = false,
        )
        // Back presses are ignored while the error screen is shown
        BackHandler(onBack = {})
    }

    /**
     * Always returns RESULT_OK with ACTIVITY_REQUEST_CODE set to 1, then closes the activity. When
     * the activity was started with setup resources, the result also carries the CONTINUE_SETUP
     * command and the keypad data provider, so a keypad setup caller can move on with the same
     * data.
     */
    fun entryCodeSetupFinish() {
        val intentFinish = Intent()
        if (setupResourceResponse != null) {
            intentFinish.setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP)
                .putExtra("Keypad_Setup_Data_Provider", keypadSetupDataProvider)
        }
        intentFinish.putExtra("ACTIVITY_REQUEST_CODE", 1)
        setResult(Activity.RESULT_OK, intentFinish)
        finish()

    }

    /**
     * Screens navigate with the route strings registered in the NavHost below. An unregistered
     * name makes the navigation library throw.
     */
    fun navigateToRoute(navHostController: NavHostController, entryCodeSetupRoutesName: String) {
        navHostController.navigate(entryCodeSetupRoutesName)
    }

    /**
     * Rebuilds the back stack from the house down to this lock's screen through the LunaIntents
     * task builder and starts it. This requires mLockId to be set.
     */
    fun navigateToHouseLockScreen() {
        LunaIntents.clearActivityStackToHouseLockTaskBuilder(this, mLockId).startActivities()
    }

    /**
     * Outside the setup flow, the caller gets FAILED_CREATE_ENTRY_CODE with no data. Inside it,
     * skipping is treated like completion so that the setup flow can continue.
     */
    fun onSkip() {
        if (!isFromSetupFlow) {
            setResult(FAILED_CREATE_ENTRY_CODE)
            finish()
        } else {
            entryCodeSetupFinish()
        }
    }

    /**
     * Marks the result OK and opens the house's guest list with the clear-task flag; this method
     * itself does not call finish. With no house extra, mHouseId is empty and the guest list
     * intent gets an empty id.
     */
    fun setUpGuestAccess() {
        setResult(Activity.RESULT_OK)
        val houseIntent: Intent = HouseActivity.createIntentToGuestList(this, mHouseId)
        houseIntent.setAction(Intent.ACTION_VIEW)
        houseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(houseIntent)
    }

    /**
     * Only "pandoraBiometric" and "400 Series" yield false. "mercury", "unity" and every other
     * name yield true.
     */
    fun isDeviceNameSupported() =
        when (deviceName) {
            "mercury", "unity" -> true
            "pandoraBiometric", "400 Series" -> false
            else -> true
        }

    /**
     * Reads all launch extras before any view model is touched, then composes the navigation
     * graph.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both parcelable extras go through getParcelableCompat, and each is null when the caller
        // left it out.
        setupResourceResponse =
            Compatibility.getParcelableCompat<SetupResourcesResponse>(intent.extras,
                "Setup_Resource_Response", SetupResourcesResponse::class.java)

        keypadSetupDataProvider =
            Compatibility.getParcelableCompat<KeypadSetupDataProvider>(intent.extras,
                "Keypad_Setup_Data_Provider", KeypadSetupDataProvider::class.java)

        val deviceIdentifierBundle: Bundle? = intent.extras
        val deviceSerialNumberIdentifier: String? =
            deviceIdentifierBundle?.getString("deviceSerialNumberIdentifier")
        val mLockIdString = deviceIdentifierBundle?.getString("lockIdNumberIdentifier")
        val houseIdString =
            deviceIdentifierBundle?.getString("houseIdNumberIdentifier")
        // A missing flag counts as false, so only an explicit true makes onSkip take the
        // setup-flow branch.
        isFromSetupFlow =
            deviceIdentifierBundle?.getBoolean("isFromSetupFlow", false) == true
        // Ceres devices always skip the code complete screen
        skipCodeCompleteScreen =
            if (deviceSerialNumberIdentifier?.startsWith(DeviceCode.CERES.value) == true) true else deviceIdentifierBundle?.getBoolean(
                "skipCodeCompleteScreen", false) == true

        // Both values are required: the serial number feeds the view models and routes, and the
        // lock id feeds mLockId. If either is null or blank, the method returns before setContent,
        // so no screen is composed.
        if (deviceSerialNumberIdentifier.isNullOrBlank() || mLockIdString.isNullOrBlank()) {
            LOGGER.debug("Unable to fetch Lock or user or house null")
            return
        } else {
            mLockId = mLockIdString
            // A missing house id becomes an empty string, so the lateinit field is always assigned
            // on this path.
            mHouseId = houseIdString.orEmpty()
            // This call creates the lazy view model now, right after mLockId is set, and loads the
            // entry code properties, which a setup-flow view model does not load by itself. Any
            // earlier access would throw UninitializedPropertyAccessException.
            entryCodeViewModel.getEntryCodeGetterProperties()
            // viewModels returns a Lazy, and reading value creates the device resource view model
            // right away, keyed to this serial number.
            deviceResourceViewModel = viewModels<DeviceResourceViewModel>(extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> {
                    it.create(serialNumber = deviceSerialNumberIdentifier)
                }
            }).value

        }

        // Every screen below shares the state holders created here. remember keeps them across
        // recompositions, but a configuration change that recreates the activity creates them
        // anew.
        setContent {
            val entryCodeNavController = rememberNavController()
            // codeStartPatternLength goes to the intro, success and complete routes, and entryCode
            // goes to the input and success routes. Each group of screens therefore holds the very
            // same state object.
            val codeStartPatternLength = remember { mutableStateOf("") }
            val entryCode = remember { mutableStateOf("") }
            // These resource-id holders all start from one id and are handed to
            // entryCodeSetupEffect, which receives them as mutable state. Routes read them as
            // state, so any change recomposes those routes.
            val titleCodeIntro = remember { mutableIntStateOf(2132084631) }
            val titleCodeInput =
                remember { mutableIntStateOf(2132084631) }
            val titleCodeInputAgain =
                remember { mutableIntStateOf(2132084631) }
            val titleCodeSuccess =
                remember { mutableIntStateOf(2132084631) }
            val titleCodeError =
                remember { mutableIntStateOf(2132084631) }
            val successLogo =
                remember { mutableIntStateOf(2132084631) }
            val errorLogo =
                remember { mutableIntStateOf(2132084631) }
            val titleUnknownError =
                remember { mutableIntStateOf(2132084631) }
            val titleInternetError =
                remember { mutableIntStateOf(2132084631) }
            // Handed to the three error routes. When it is true, the quit dialog below is drawn
            // over the graph.
            val quitConfirmationAlertDialog = remember { mutableStateOf(false) }

            // Keyed on Unit, so the effect starts once when this content enters composition and is
            // not restarted by recomposition.
            LaunchedEffect(key1 = Unit) {
                entryCodeSetupEffect(
                    context = this@EntryCodeSetupActivity,
                    deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                    codeStartPatternLength = codeStartPatternLength,
                    titleCodeIntro = titleCodeIntro,
                    titleCodeInput = titleCodeInput,
                    titleCodeSuccess = titleCodeSuccess,
                    titleCodeInputAgain = titleCodeInputAgain,
                    titleCodeError = titleCodeError,
                    successLogo = successLogo,
                    errorLogo = errorLogo,
                    titleUnknownError = titleUnknownError,
                    titleInternetError = titleInternetError
                )
            }

            // Routes are plain strings, so navigateToRoute and the routes' own navController calls
            // must use these exact names. The intro route is the start destination.
            NavHost(navController = entryCodeNavController,
                startDestination = "EntryCodeSetupIntroRoute") {
                defaultTransitionComposable(route = "EntryCodeSetupIntroRoute") {
                    EntryCodeIntroRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        titleText = titleCodeIntro,
                        checkIconColor = titleCodeSuccess,
                        codeLengthPatternText = codeStartPatternLength
                    )
                }
                defaultTransitionComposable(route = "EntryCodeSetupInputRoute") {
                    EntryCodeInputRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        titleCodeInput = titleCodeIntro,
                        titleCodeInputAgain = successLogo,
                        entryCode = entryCode,
                        titlerCodeError = errorLogo
                    )
                }
                defaultTransitionComposable(route = "EntryCodeSetupSuccessRoute") {
                    EntryCodeSuccessRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        titleText = titleCodeInput,
                        enabledLogo = titleUnknownError,
                        codeLengthPatternText = codeStartPatternLength,
                        entryCode = entryCode
                    )
                }
                defaultTransitionComposable(route = "EntryCodeSetupCompleteRoute") {
                    EntryCodeCompleteRoute(
                        context = this@EntryCodeSetupActivity,
                        codeLengthPatternText = codeStartPatternLength
                    )
                }
                // The error routes use the bottom-to-top transition instead of the default one,
                // and each receives the quit-dialog flag.
                expandBottomToTopTransitionComposable(route = "EntryCodeSetupUnknownErrorRoute") {
                    EntryCodeUnknownErrorRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        openQuitDialog = quitConfirmationAlertDialog
                    )
                }
                expandBottomToTopTransitionComposable(route = "EntryCodeSetupInternetErrorRoute") {
                    EntryCodeInternetErrorRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        openQuitDialog = quitConfirmationAlertDialog
                    )
                }
                expandBottomToTopTransitionComposable(route = "EntryCodeSetupBluetoothErrorRoute") {
                    EntryCodeBluetoothErrorRoute(
                        context = this@EntryCodeSetupActivity,
                        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier,
                        navController = entryCodeNavController,
                        openQuitDialog = quitConfirmationAlertDialog
                    )
                }
            }

            // Cancel only clears the flag. Quit ends the activity through entryCodeSetupFinish, so
            // quitting still returns RESULT_OK and, with setup resources, the CONTINUE_SETUP
            // command.
            if (quitConfirmationAlertDialog.value) {
                QuitConfirmationAlertDialog.Compose(
                    type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
                    onCancel = { quitConfirmationAlertDialog.value = false },
                    onQuit = this@EntryCodeSetupActivity::entryCodeSetupFinish
                )
            }
        }
    }
}
