/*
 * Shows the installation or registration instructions for one device type during device setup,
 * then finishes with a result code that tells the caller what the user chose. createIntent packs
 * the instruction type, the optional device ids and the onboarding type into extras. onCreate
 * reads them, builds a view model from the ids and hides the image and buttons until the view
 * model delivers an InstallInstructionsModel. showInstructions then fills either the standard
 * layout or, for the Gateman lock case, a precaution layout that holds a web view. The click
 * handlers turn the type and the model's flags into RESULT_OPEN_LINK, RESULT_SKIP or
 * RESULT_MODULE_REGISTER, and analytics page start and duration are logged from onResume and
 * onStop.
 */
package com.brabefen.luna.ui.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import base.BaseActivity
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.databinding.ActivityInstallInstructionsBinding
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.InstallInstructionsModel
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.firstRun.onboarding.OnboardingType
import com.brabefen.luna.ui.widgets.CustomBulletSpan
import com.brabefen.luna.utils.FlavorType
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.utils.InstallInstructionsType.DoorSenseInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.DpsMagnetInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.DpsTiltInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.LockInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.MatrixModuleInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.UnityModuleInstallInstructions
import com.brabefen.luna.utils.InstallInstructionsType.UnityModuleRegistrationConfirmation
import com.brabefen.luna.utils.InstallInstructionsType.UnityModuleRegistrationInstructions
import com.brabefen.luna.utils.InstallInstructionsType.UnrecognizedDeviceInstallInstructions
import com.brabefen.luna.utils.Truss
import com.bumptech.glide.Glide

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class InstallationInstructionActivity : BaseActivity() {
    /**
     * Stays invisible until a model arrives, then shows the drawable from the view provider,
     * loaded through Glide.
     */
    lateinit var backgroundImage: ImageView
    private lateinit var installInstructionMessage: TextView
    private lateinit var installInstructionsDescription: TextView
    private lateinit var installInstructionsButton: Button
    private lateinit var continueBtn: Button
    private lateinit var headerToolbar: Toolbar
    /**
     * Assigned only inside the view model observer and read by the click handlers, so a handler
     * must not run before the first model is delivered. The buttons that read it are hidden until
     * then.
     */
    private lateinit var installInstrModel: InstallInstructionsModel

    /**
     * Both ids are read lazily from the extras, first when the view model factory runs. They are
     * null when the three-argument createIntent built the intent, because that overload puts no
     * ids.
     */
    private val universalDeviceId: String? by lazy { intent.getStringExtra(INSTALL_INSTR_UNIVERSAL_DEVICE_ID) }
    private val serialNumber: String? by lazy { intent.getStringExtra(INSTALL_INSTR_SERIAL_NUMBER) }

    /**
     * Replaced in onCreate by the parcelable extra, which is null if the extra is absent. For a
     * null or unrecognized type, createViewProvider returns null and the instructions button falls
     * through to RESULT_OPEN_LINK.
     */
    private var mInstallInstructionType: InstallInstructionsType? = UnrecognizedDeviceInstallInstructions
    private lateinit var installInstructionsConstraintLayout: ConstraintLayout
    private lateinit var installInstructionsGatemanConstraintLayout: ConstraintLayout
    private lateinit var installInstructionsGatemanWebView: WebView
    private lateinit var precautionInstructionsButton: Button

    /**
     * Gives each entry its own bullet span and ends it with a newline, so an array of three
     * strings yields three bulleted lines plus a trailing newline. An empty array yields an empty
     * sequence.
     */
    private fun buildBulletText(data: Array<String>): CharSequence {
        val truss = Truss()
        for (s in data) {
            // The span is pushed before the text and popped after the newline, so it covers only
            // this one entry.
            truss.pushSpan(CustomBulletSpan(30, 10))
                .append(s).append("\n").popSpan()
        }
        return truss.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityInstallInstructionsBinding.inflate(layoutInflater)
        backgroundImage = binding.installInstructionsImage
        installInstructionMessage = binding.installInstructionsMessagePrimary
        installInstructionsDescription = binding.installInstructionsMessageSecondary
        installInstructionsButton = binding.installInstructionsBtn
        continueBtn = binding.installInstructionsContinueBtn
        installInstructionsConstraintLayout = binding.installInstructionsConstraint
        installInstructionsGatemanConstraintLayout = binding.installInstructionsGatemanConstraint
        installInstructionsGatemanWebView = binding.installInstructionsGatemanWeb
        precautionInstructionsButton = binding.precautionInstructionsBtn

        headerToolbar = binding.headerActionBar.headerToolbar
        // The binding fields are assigned first and the inflated root is installed after, so every
        // view reference below points into the layout that is shown.
        setContentView(binding.root)

        headerToolbar.setNavigationOnClickListener { onPerformBackPress() }

        // Logs the click first, then chooses the result from the type. For example,
        // LockInstallInstructions with shouldShowLockInstallInstrBtn true finishes with
        // RESULT_OPEN_LINK; with the flag false it goes through completeInstallation and gives
        // RESULT_SKIP.
        installInstructionsButton.setOnClickListener {
            logInstructionsButtonClick()
            when (mInstallInstructionType) {
                LockInstallInstructions -> {
                    completeWithLinkOption(installInstrModel.shouldShowLockInstallInstrBtn)
                }
                DoorSenseInstallInstructions -> {
                    completeWithLinkOption(installInstrModel.shouldShowDoorSenseInstallInstrBtn)
                }
                UnityModuleInstallInstructions -> {
                    completeWithLinkOption(installInstrModel.shouldShowUnityModuleInstallInstrBtn)
                }
                UnityModuleRegistrationConfirmation -> {
                    completeWithLinkOption(installInstrModel.shouldShowModuleRegistrationInstructions)
                }
                // The two DPS types reuse the lock flag, which is the same flag createViewProvider
                // uses for them.
                DpsTiltInstallInstructions, DpsMagnetInstallInstructions -> {
                    completeWithLinkOption(installInstrModel.shouldShowLockInstallInstrBtn)
                }
                else -> {
                    // Matrix, registration instructions, unrecognized and null types skip any flag
                    // check and always ask the caller to open the link.
                    finishWithResult(RESULT_OPEN_LINK)
                }
            }
        }
        continueBtn.setOnClickListener { completeInstallation() }

        intent?.extras?.let {
            val onboardingType = it.getInt(
                "onboardingType",
                212
            )

            // The type must be read before the observer can fire, because showInstructions and
            // createViewProvider branch on it.
            mInstallInstructionType =
                it.getParcelable(INSTALL_INSTR_KEY)
            // The Hilt creation callback hands the assisted factory the two lazily read ids, so
            // the view model is created for this particular device.
            val viewModel: DeviceResourceViewModel by viewModels(extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory ->
                    factory.create(universalDeviceId, serialNumber)
                }
            })

            // Hidden up front so that no button whose meaning depends on the model can be pressed
            // before the model exists. The image is made INVISIBLE rather than GONE, so it still
            // takes its space in the layout.
            backgroundImage.visibility = View.INVISIBLE
            installInstructionsButton.visibility = View.GONE
            continueBtn.visibility = View.GONE

            // Each emission replaces the stored model and renders the screen again. The continue
            // button is shown even when showInstructions renders nothing for the type.
            viewModel.installInstrModel.observe(this) { model ->
                installInstrModel = model
                continueBtn.visibility = View.VISIBLE
                showInstructions(model, onboardingType)
            }
        }
    }

    /**
     * Reports RESULT_CANCELED with the same ACTIVITY_REQUEST_CODE extra that finishWithResult
     * adds, so the caller reads both kinds of result the same way.
     */
    override fun onPerformBackPress() {
        val resultIntent = Intent()
        resultIntent.putExtra("ACTIVITY_REQUEST_CODE", 1)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    private fun finishWithResult(resultCode: Int) {
        val resultIntent = Intent()
        resultIntent.putExtra("ACTIVITY_REQUEST_CODE", 1)
        setResult(resultCode, resultIntent)
        finish()
    }

    /**
     * Only UnityModuleRegistrationInstructions can produce RESULT_MODULE_REGISTER, and only when
     * shouldShowM2IRegisterInstructions is set. Every other combination ends with RESULT_SKIP,
     * after the installed-click analytics event.
     */
    private fun completeInstallation() {
        logInstalledButtonClick()
        if (mInstallInstructionType == UnityModuleRegistrationInstructions) {
            if (installInstrModel.shouldShowM2IRegisterInstructions) {
                finishWithResult(RESULT_MODULE_REGISTER)
            } else {
                finishWithResult(RESULT_SKIP)
            }
        } else {
            finishWithResult(RESULT_SKIP)
        }
    }

    /**
     * Shared by the instructions button branches: a true flag opens the link, and a false flag
     * behaves exactly like the continue button.
     */
    private fun completeWithLinkOption(shouldShowLink: Boolean) {
        if (shouldShowLink) {
            finishWithResult(RESULT_OPEN_LINK)
        } else {
            completeInstallation()
        }
    }

    /**
     * All three conditions must hold: the feature flag, the Gateman build flavor and the lock
     * type. For any other type, or any other flavor, the standard layout is used.
     */
    private fun isGatemanPrecautionRequired(installInstructionsType: InstallInstructionsType?) =
        AppFeaturesModel.isGatemanPrecaution() &&
            FlavorType.GATEMAN == BuildConfig.FLAVOR_TYPE &&
            installInstructionsType == LockInstallInstructions

    /**
     * Does nothing when createViewProvider returns null, so an unrecognized type leaves the image
     * invisible and the instructions button hidden.
     */
    private fun showInstructions(installInstrModel: InstallInstructionsModel, onboardingType: Int) {
        createViewProvider(installInstrModel, onboardingType)?.let { viewProvider ->
            if (isGatemanPrecautionRequired(mInstallInstructionType)) {
                installInstructionsConstraintLayout.visibility = View.GONE
                installInstructionsGatemanConstraintLayout.visibility = View.VISIBLE

                installInstructionsButton.text = getString(R.string.setup_devices_done_button_text)

                headerToolbar.title = getString(R.string.setup_devices_precaution_header_title_text)

                // The precaution button finishes the same way as the continue button, so it yields
                // RESULT_SKIP for the lock type.
                precautionInstructionsButton.setOnClickListener { completeInstallation() }

                // The HTML comes from the model as a string and is loaded with no base URL. When
                // the string is null, the web view is left untouched.
                installInstrModel.precautionSetupScreen?.let { precautionSetupScreen ->
                    installInstructionsGatemanWebView.loadDataWithBaseURL(
                        null,
                        precautionSetupScreen,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            } else {
                installInstructionsConstraintLayout.visibility = View.VISIBLE
                installInstructionsGatemanConstraintLayout.visibility = View.GONE
                Glide.with(this)
                    .load(viewProvider.backgroundImage)
                    .into(backgroundImage)
                backgroundImage.visibility = View.VISIBLE
                headerToolbar.title = viewProvider.actionBarTitle
                installInstructionMessage.text = viewProvider.installInstructionMessage
                continueBtn.text = viewProvider.continueBtnText

                // Visibility and text are set separately, so a hidden description still receives
                // its text.
                installInstructionsDescription.visibility = if (viewProvider.installInstructionDescriptionVisibility) View.VISIBLE else View.GONE
                installInstructionsDescription.text = viewProvider.installInstructionDescription
                installInstructionsButton.visibility = if (viewProvider.installInstrBtnVisibility) View.VISIBLE else View.GONE
                installInstructionsButton.text = viewProvider.installInstructionsBtnText
            }
        }
    }

    /**
     * The Lock, Unity module and registration-confirmation branches also log a page-start event,
     * once on every model emission. The Matrix, DoorSense and DPS branches log none here.
     */
    private fun createViewProvider(installInsModel: InstallInstructionsModel, onboardingType: Int): InstallInstructionsViewProvider? {
        return when (mInstallInstructionType) {
            LockInstallInstructions -> {
                SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.INSTALLATION_INSTRUCTION_PAGE, EventId.INSTALLATION_PAGE)
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.installing_lock),
                    getString(R.string.setup_devices_how_to_install_lock_hl),
                    if (installInsModel.shouldShowLockInstallInstrBtn) getString(R.string.setup_devices_how_to_install_lock_button_description) else null,
                    getString(R.string.setup_devices_how_to_install_btn_text),
                    false,
                    installInsModel.shouldShowLockInstallInstrBtn,
                    getString(R.string.setup_devices_how_to_install_lock_button_text),
                    getString(R.string.setup_devices_how_to_install_finish_button_text)
                )
            }
            // Both Unity types share one screen. The third argument is null when the module button
            // flag is set; otherwise it is the bullet list built from the string array, converted
            // to a plain string.
            UnityModuleInstallInstructions, UnityModuleRegistrationInstructions -> {
                SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.INSTALL_MODULE_PAGE, EventId.INSTALL_MODULE_PAGE)
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.installing_module),
                    getString(R.string.setup_devices_install_module_header_text),
                    if (installInsModel.shouldShowUnityModuleInstallInstrBtn) null else buildBulletText(
                        resources.getStringArray(
                            R.array.install_instr_unity_module_under_door_bullets
                        )
                    ).toString(),
                    getString(R.string.setup_devices_install_module_message),
                    true,
                    installInsModel.shouldShowUnityModuleInstallInstrBtn,
                    getString(R.string.setup_devices_install_module_button_default_text),
                    getString(R.string.setup_devices_how_to_install_finish_button_text)
                )
            }
            UnityModuleRegistrationConfirmation -> {
                SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.REGISTER_MODULE_PAGE, EventId.REGISTER_MODULE_PAGE)
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.register_module),
                    getString(R.string.setup_devices_register_module_header_text),
                    getString(R.string.setup_devices_register_module_block_description),
                    getString(R.string.setup_devices_register_module_skip_text),
                    true,
                    installInsModel.shouldShowModuleRegistrationInstructions,
                    getString(R.string.setup_devices_register_module_instruction_button),
                    getString(R.string.setup_devices_how_to_register_module_button_text)
                )
            }
            // Passes true where the other branches pass a model flag, so this screen's output does
            // not depend on the model.
            MatrixModuleInstallInstructions -> {
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.matrix_module_front_door_padlock),
                    getString(R.string.setup_devices_install_matrix_module_header_text),
                    null,
                    getString(R.string.setup_devices_install_module_message),
                    false,
                    true,
                    getString(R.string.setup_devices_how_to_install_btn_text_open_link_redesign),
                    getString(R.string.setup_devices_how_to_install_finish_button_text)
                )
            }
            DoorSenseInstallInstructions -> {
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.installing_door_sense),
                    getString(R.string.setup_devices_install_door_sense_header_text_redesign),
                    null,
                    getString(R.string.setup_devices_install_door_sense_message),
                    false,
                    installInsModel.shouldShowDoorSenseInstallInstrBtn,
                    getString(R.string.setup_devices_install_door_sense_button_text_redesign),
                    getString(R.string.setup_devices_install_door_sense_continue_text)
                )
            }
            // Shares the lock image, description and flag, but uses DPS-specific header and button
            // strings.
            DpsTiltInstallInstructions, DpsMagnetInstallInstructions -> {
                InstallInstructionsViewProvider(
                    getDrawable(R.drawable.installing_lock),
                    getString(R.string.setup_devices_install_dps_header_text),
                    if (installInsModel.shouldShowLockInstallInstrBtn) getString(R.string.setup_devices_how_to_install_lock_button_description) else null,
                    getString(R.string.setup_devices_how_to_install_btn_text),
                    false,
                    installInsModel.shouldShowLockInstallInstrBtn,
                    getString(R.string.setup_devices_install_dps_button_text),
                    getString(R.string.setup_devices_install_dps_button_description)
                )
            }
            else -> {
                // Covers UnrecognizedDeviceInstallInstructions and a null type, and makes
                // showInstructions render nothing.
                null
            }
        }
    }

    /**
     * Picks the event from the analytic's current tracking page, not from this screen's type. Any
     * page not listed logs nothing.
     */
    private fun logInstalledButtonClick() {
        SetupDevicesFlowAnalytic.getCurrentTrackingPage()?.let {
            val eventId = when (it) {
                PageTracking.INSTALL_MODULE_PAGE -> EventId.INSTALL_MODULE_PAGE_CLICK_MODULE_INSTALLED
                PageTracking.REGISTER_MODULE_PAGE -> EventId.REGISTER_MODULE_PAGE_CLICK_MODULE_INSTALLED
                PageTracking.INSTALLATION_INSTRUCTION_PAGE -> EventId.INSTALL_PAGE_CLICK_DEVICE_IS_INSTALLED
                else -> null
            }
            if (eventId != null) {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    it, eventId, getString(R.string.setup_devices_done_button_text)
                )
            }
        }
    }

    /**
     * INSTALL_MODULE_PAGE is not mapped, so an instructions click on a Unity module screen logs no
     * event.
     */
    private fun logInstructionsButtonClick() {
        SetupDevicesFlowAnalytic.getCurrentTrackingPage()?.let { page ->
            var eventName = ""
            val eventId = when (page) {
                PageTracking.REGISTER_MODULE_PAGE -> {
                    eventName = getString(R.string.setup_devices_how_to_register_module_button_text)
                    EventId.REGISTER_MODULE_PAGE_CLICK_INSTRUCTIONS
                }
                PageTracking.INSTALLATION_INSTRUCTION_PAGE -> {
                    eventName = getString(R.string.setup_devices_how_to_install_finish_button_text)
                    EventId.INSTALL_PAGE_CLICK_INSTALLATION_INSTRUCTION
                }
                else -> null
            }

            if (eventId != null) {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    page,
                    eventId,
                    eventName
                )
            }
        }
    }

    /**
     * Logs a page start only when the tracker is already on the page that matches this type. For
     * example, resuming a lock screen while the tracker is on INSTALLATION_INSTRUCTION_PAGE logs
     * INSTALLATION_PAGE. The !! cannot fail, because every non-null page is paired with a non-null
     * id.
     */
    private fun logPageStart() {
        SetupDevicesFlowAnalytic.getCurrentTrackingPage()?.let { page ->
            val (eventPage: PageTracking?, eventId: EventId?) = when (mInstallInstructionType) {
                LockInstallInstructions -> Pair(PageTracking.INSTALLATION_INSTRUCTION_PAGE, EventId.INSTALLATION_PAGE)
                UnityModuleRegistrationInstructions, UnityModuleInstallInstructions -> Pair(PageTracking.INSTALL_MODULE_PAGE, EventId.INSTALL_MODULE_PAGE)
                UnityModuleRegistrationConfirmation -> Pair(PageTracking.REGISTER_MODULE_PAGE, EventId.REGISTER_MODULE_PAGE)
                else -> Pair(null, null)
            }
            if (eventPage != null && eventPage == page) {
                SetupDevicesFlowAnalytic.logEventPageStart(eventPage, eventId!!)
            }
        }
    }

    /**
     * Maps the current tracking page to its duration event. The !! holds for the same reason as in
     * logPageStart, and pages that are not mapped log nothing.
     */
    private fun logPageDuration() {
        SetupDevicesFlowAnalytic.getCurrentTrackingPage()?.let { page ->
            val (trackingPage: PageTracking?, eventId: EventId?) = when (page) {
                PageTracking.INSTALL_MODULE_PAGE -> Pair(PageTracking.INSTALL_MODULE_PAGE, EventId.INSTALL_MODULE_PAGE_DURATION)
                // The begin set up page is reported as the register module page
                PageTracking.BEGIN_SET_UP_LOCK_PAGE,
                PageTracking.REGISTER_MODULE_PAGE
                -> Pair(PageTracking.REGISTER_MODULE_PAGE, EventId.REGISTER_MODULE_PAGE_DURATION)
                PageTracking.INSTALLATION_INSTRUCTION_PAGE -> Pair(PageTracking.INSTALLATION_INSTRUCTION_PAGE, EventId.INSTALLATION_PAGE_DURATION)
                else -> Pair(null, null)
            }
            if (trackingPage != null) SetupDevicesFlowAnalytic.logEventPageDurationKeepCurrentPage(trackingPage, eventId!!)
        }
    }

    /**
     * Runs on every resume, so returning from an opened link can log another page start.
     */
    override fun onResume() {
        super.onResume()
        logPageStart()
    }

    /**
     * Runs on every stop, including when the activity finishes or another screen covers it.
     */
    override fun onStop() {
        super.onStop()
        logPageDuration()
    }

    companion object {
        /**
         * Private keys, so extras can only be built through the createIntent overloads below.
         */
        private const val INSTALL_INSTR_KEY = "InstallInstructionsActivity: install_instructions_type"
        private const val INSTALL_INSTR_SERIAL_NUMBER = "InstallInstructionsActivity:serialNumber"
        private const val INSTALL_INSTR_UNIVERSAL_DEVICE_ID = "InstallInstructionsActivity:universalDeviceId"

        /**
         * RESULT_BACK equals RESULT_OK, which is -1. The custom codes 111 to 113 differ from both
         * RESULT_OK and RESULT_CANCELED (0), so the caller can tell every outcome apart.
         */
        const val RESULT_BACK = Activity.RESULT_OK
        const val RESULT_OPEN_LINK = 111
        const val RESULT_SKIP = 112
        const val RESULT_MODULE_REGISTER = 113

        @JvmStatic
        fun createIntent(
            activity: Activity,
            installationInstructionType: InstallInstructionsType,
            universalDeviceId: String?,
            serialNumber: String?,
            onboardingType: Int,
            deviceName: String?,
        ): Intent {
            // deviceName is not used
            return createIntent(activity, installationInstructionType, universalDeviceId, serialNumber, onboardingType)
        }

        /**
         * The cast to Parcelable throws ClassCastException if the given type does not implement
         * Parcelable.
         */
        @JvmStatic
        fun createIntent(
            activity: Activity,
            installationInstructionType: InstallInstructionsType,
            universalDeviceId: String?,
            serialNumber: String?,
            onboardingType: Int,
        ): Intent {
            val intent = Intent(activity, InstallationInstructionActivity::class.java)
            intent.putExtra(
                INSTALL_INSTR_KEY,
                installationInstructionType as Parcelable
            )
            intent.putExtra(INSTALL_INSTR_UNIVERSAL_DEVICE_ID, universalDeviceId)
            intent.putExtra(INSTALL_INSTR_SERIAL_NUMBER, serialNumber)
            // This literal key must stay identical to the key read with getInt in onCreate;
            // otherwise the default is used there.
            intent.putExtra("onboardingType", onboardingType)
            return intent
        }

        /**
         * Puts no device ids, so the view model factory receives nulls for both of them.
         */
        @JvmStatic
        fun createIntent(
            activity: Activity,
            installationInstructionType: InstallInstructionsType,
            @OnboardingType onboardingType: Int,
        ): Intent {
            val intent = Intent(activity, InstallationInstructionActivity::class.java)
            intent.putExtra(
                INSTALL_INSTR_KEY,
                installationInstructionType as Parcelable
            )
            intent.putExtra("onboardingType", onboardingType)
            return intent
        }
    }
}
