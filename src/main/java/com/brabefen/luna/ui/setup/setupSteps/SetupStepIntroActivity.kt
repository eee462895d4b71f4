/*
 * Hosts one step of device setup. The launching intent carries either a step type with texts and
 * flags, or a capabilities input and lock id, and onCreate unpacks these into fields before the
 * layout is inflated. The lock id feeds the module-determination view model, whose view state
 * drives the screen: it shows the matrix-module fragment, configures the screen for the step type,
 * or finishes with a result code. Fragments placed in setup_step_fragment call back through
 * SetupStepButtonAction, and each callback ends the activity with its own result so the caller can
 * pick the next flow.
 */
package com.brabefen.luna.ui.setup.setupSteps

import com.brabefen.luna.framework.BaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.constants.SupportedModuleType
import com.brabefen.luna.databinding.ActivitySetupStep1Binding
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.setup.SetupStep
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class SetupStepIntroActivity : BaseActivity(), SetupStepButtonAction {
    /**
     * The view model is built through a Hilt assisted factory that receives the lock id from the
     * intent; that id is null when the intent came from newInstance or from the createInstance
     * overload that never sets LOCK_ID_EXTRA.
     */
    private val viewModel: ModuleDeterminationViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<ModuleDeterminationViewModelFactory> { factory ->
                factory.create(intent.getStringExtra(LOCK_ID_EXTRA))
            }
        }
    )

    private var title: String? = null
    private var contentText: String? = null
    private var positiveButtonText: String? = null
    private var capabilitiesInput: CapabilitiesInput? = null
    /**
     * Starts true, but onCreate overwrites it whenever extras exist, and Bundle.getBoolean returns
     * false for a missing key, so an intent from the capabilities-only createInstance ends up with
     * canSkip false.
     */
    private var canSkip = true
    private var isFinalStep: Boolean = false
    private lateinit var binding: ActivitySetupStep1Binding
    /**
     * Stays SetupStepUnknown unless the nested step bundle carries a type, and
     * configureForStepType finishes the activity for that value.
     */
    private var setupStepType: SetupStepType = SetupStepType.SetupStepUnknown
    /**
     * Resolved from the app entry point when the activity object is constructed; only its step
     * value is used, as the step number shown by the intro fragment.
     */
    var setupStep: SetupStep = Injector.getAppEntryPoint().provideSetupStep()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        // finish() only marks the activity to close; onCreate keeps running, so the layout and the
        // view-state observer are still set up with the default field values.
        if (bundle == null || bundle.isEmpty) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        bundle?.let {
            // The step type is read from a nested bundle rather than directly from the extras,
            // matching how every createInstance overload writes it.
            val setupStepBundle = bundle.getBundle(SETUP_STEP_BUNDLE)
            setupStepType = if (setupStepBundle != null) {
                setupStepBundle.getParcelable(SETUP_STEP_TYPE_PARAM) ?: SetupStepType.SetupStepUnknown
            } else {
                SetupStepType.SetupStepUnknown
            }
            title = bundle.getString(TITLE_PARAM)
            contentText = bundle.getString(CONTENT_TEXT_PARAM)
            positiveButtonText = bundle.getString(POSITIVE_BUTTON_TEXT_PARAM)
            canSkip = bundle.getBoolean(CAN_SKIP_PARAM)
            isFinalStep = bundle.getBoolean(IS_FINAL_STEP_PARAM)

            // Only the capabilities-only createInstance overload puts this extra; for intro-style
            // intents the field stays null.
            val capabilitiesInputBundle = bundle.getParcelable<CapabilitiesInput>(CAPABILITY_INPUT_PARAM)
            if (capabilitiesInputBundle != null) {
                capabilitiesInput = capabilitiesInputBundle
            }
        }
        binding = ActivitySetupStep1Binding.inflate(layoutInflater)
        setSupportActionBar(binding.headerActionBar.headerToolbar)
        // The toolbar's navigation icon routes to onPerformBackPress from BaseActivity.
        binding.headerActionBar.headerToolbar.setNavigationOnClickListener(::onNavigationClick)
        setContentView(binding.root)
        // Nothing is placed in the fragment container until handleViewState receives a state from
        // the view model.
        viewModel.viewState.observe(this, ::handleViewState)
    }

    @Suppress("ReplaceSafeCallChainWithRun")
    private fun showIntroFragment() {
        // The texts may be null, in which case the fragment's views get null text; the step number
        // comes from the injected setupStep.
        addIntroFragment(SetupStepIntroFragment.getInstance(this.title?.let { it }, this.contentText?.let { it }, this.positiveButtonText?.let { it }, canSkip, isFinalStep, setupStep.step))
    }

    @Suppress("ReplaceSafeCallChainWithRun")
    private fun showOptionsFragment() {
        // If no capabilities input was passed, no fragment is added and the container stays empty
        // under the titled header.
        capabilitiesInput?.let { capabilitiesInput ->
            addOptionsFragment(SetupStepOptionsFragment.getInstance(setupStepType, capabilitiesInput))
        }
    }

    private fun showMatrixModuleDetected() {
        binding.headerActionBar.headerToolbar.setTitle(R.string.title_matrix_module_detected)
        // capabilitiesInput is passed as it is and may be null here.
        addMatrixFragment(MatrixModuleDetectedFragment.createIntent(SupportedModuleType.MatrixReloaded, capabilitiesInput))
    }

    private fun configureForStepType(binding: ActivitySetupStep1Binding) {
        // Bridge and integrated Wi-Fi steps show the options fragment under a titled header;
        // blue-screen and new-device steps hide the header and show the intro fragment; any other
        // type is logged and the activity finishes without setting a result, so the caller
        // receives RESULT_CANCELED.
        when (setupStepType) {
            SetupStepType.BridgeSetupStepType -> {
                binding.headerActionBar.headerToolbar.title = getString(R.string.setup_screen_title)
                showOptionsFragment()
            }
            SetupStepType.IntegratedWifiSetupStepType -> {
                binding.headerActionBar.headerToolbar.title = getString(R.string.screen_title_setup_integrated_wifi)
                showOptionsFragment()
            }
            SetupStepType.SetupStepTypeBlueScreen -> {
                // The header is hidden, so no title is shown
                binding.headerActionBar.headerActionBar.visibility = View.GONE
                showIntroFragment()
            }
            SetupStepType.SetupStepSetupNewDevice -> {
                // The header is hidden, so no title is shown
                binding.headerActionBar.headerActionBar.visibility = View.GONE
                showIntroFragment()
            }
            SetupStepType.SetupStepUnknown -> {
                logger.error("Error: Unknown SetupStepType cannot proceed further ")
                finish()
            }
            else -> {
                logger.error("Error: Unknown SetupStepType cannot proceed further ")
                finish()
            }
        }
    }

    /**
     * Uses replace, so any fragment already in setup_step_fragment is removed first. The
     * same applies to the other add helpers.
     */
    private fun addIntroFragment(fragment: SetupStepIntroFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.setup_step_fragment, fragment)
        // commit is asynchronous, so the fragment is attached on a later main-thread pass rather
        // than when this call returns.
        fragmentTransaction.commit()
    }

    private fun addMatrixFragment(fragment: MatrixModuleDetectedFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.setup_step_fragment, fragment)
        fragmentTransaction.commit()
    }

    private fun addOptionsFragment(fragment: SetupStepOptionsFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.setup_step_fragment, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Each callback below ends the step with its own result code: RESULT_OK for continue,
     * RESULT_SKIPPED for skip, and the flow codes for module choices.
     */
    override fun onContinueClicked() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onSkipClicked() {
        setResult(RESULT_SKIPPED)
        finish()
    }

    override fun setupModuleClicked() {
        // This reports the Z-Wave flow code; the matrix code is set only in handleViewState, after
        // a UseModuleSelected state.
        setResult(RESULT_Z_WAVE_MODULE_FLOW)
        finish()
    }

    override fun setupOtherModuleClicked() {
        setResult(RESULT_CHOOSE_OPTIONS_FLOW)
        finish()
    }

    override fun useMatrixModuleClicked() {
        // Only forwards to the view model; this activity finishes with RESULT_MATRIX_MODULE_FLOW
        // when handleViewState observes UseModuleSelected.
        viewModel.useModuleSelectedAction()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(SetupStepIntroActivity::class.java)
        const val SUPPORTED_MODULE_ENTRY_POINT = "SetupStepIntroActivity:SupportedModuleEntryPoint"
        private const val SETUP_STEP_BUNDLE = "SetupStepIntroActivity:Setup_Step_Bundle"
        private const val SETUP_STEP_TYPE_PARAM = "SetupStepIntroActivity:Setup_Step_Type"
        private const val TITLE_PARAM = "SetupStepIntroActivity:Title"
        private const val CONTENT_TEXT_PARAM = "SetupStepIntroActivity:Content_Text"
        private const val POSITIVE_BUTTON_TEXT_PARAM = "SetupStepIntroActivity:Positive_Btn_Text"
        private const val CAPABILITY_INPUT_PARAM = "SetupStepIntroActivity:Capabilities_Input"
        private const val CAN_SKIP_PARAM = "SetupStepIntroActivity:Can_Skip"
        private const val IS_FINAL_STEP_PARAM = "SetupStepIntroActivity:Is_Final_Step"
        private const val LOCK_ID_EXTRA = "com.brabefen.lock_extras_key"
        /**
         * -2 sits apart from RESULT_OK (-1), RESULT_CANCELED (0) and the 2002 to 2004 flow codes,
         * so each outcome can be told apart by the caller.
         */
        const val RESULT_SKIPPED = -2
        const val RESULT_CHOOSE_OPTIONS_FLOW = 2002
        const val RESULT_MATRIX_MODULE_FLOW = 2003
        const val RESULT_Z_WAVE_MODULE_FLOW = 2004
        /**
         * Bare intent with no extras; launched alone, onCreate sees empty extras and sets
         * RESULT_CANCELED before finishing.
         */
        fun newInstance(packageContext: Context?): Intent = Intent(packageContext, SetupStepIntroActivity::class.java)

        /**
         * Used for the options path: it carries no title, texts or flags, so canSkip and
         * isFinalStep read back as false. The Bundle constructor argument is only an initial
         * capacity.
         */
        fun createInstance(context: Context?, capabilitiesInput: CapabilitiesInput, setupStepType: SetupStepType, lockId: String): Intent {
            val bundle = Bundle(2).apply {
                putParcelable(SETUP_STEP_TYPE_PARAM, setupStepType)
            }
            return Intent(context, SetupStepIntroActivity::class.java)
                .putExtra(CAPABILITY_INPUT_PARAM, capabilitiesInput)
                .putExtra(SETUP_STEP_BUNDLE, bundle)
                .putExtra(LOCK_ID_EXTRA, lockId)
        }

        /**
         * Intro-style step without a lock id, so the view model's factory receives null.
         */
        fun createInstance(context: Context?, title: String?, contentText: String?, canSkip: Boolean = true, positiveButtonText: String?, isFinalStep: Boolean = false, setupStepType: SetupStepType): Intent {
            val tempBundle = Bundle(1).apply {
                putParcelable(SETUP_STEP_TYPE_PARAM, setupStepType)
            }
            return newInstance(context)
                .putExtra(TITLE_PARAM, title)
                .putExtra(CONTENT_TEXT_PARAM, contentText)
                .putExtra(POSITIVE_BUTTON_TEXT_PARAM, positiveButtonText)
                .putExtra(CAN_SKIP_PARAM, canSkip)
                .putExtra(IS_FINAL_STEP_PARAM, isFinalStep)
                .putExtra(SETUP_STEP_BUNDLE, tempBundle)
        }

        /**
         * Same as the overload above plus LOCK_ID_EXTRA; a null lockId gives the factory the same
         * null as omitting the extra.
         */
        fun createInstance(context: Context?, title: String?, contentText: String?, canSkip: Boolean = true, positiveButtonText: String?, isFinalStep: Boolean = false, setupStepType: SetupStepType, lockId: String?): Intent {
            val tempBundle = Bundle(1).apply {
                putParcelable(SETUP_STEP_TYPE_PARAM, setupStepType)
            }
            return newInstance(context)
                .putExtra(TITLE_PARAM, title)
                .putExtra(CONTENT_TEXT_PARAM, contentText)
                .putExtra(POSITIVE_BUTTON_TEXT_PARAM, positiveButtonText)
                .putExtra(CAN_SKIP_PARAM, canSkip)
                .putExtra(IS_FINAL_STEP_PARAM, isFinalStep)
                .putExtra(SETUP_STEP_BUNDLE, tempBundle)
                .putExtra(LOCK_ID_EXTRA, lockId)
        }
    }

    private fun onNavigationClick(view: View) {
        onPerformBackPress()
    }

    /**
     * For example, ChooseOptionsFlow ends the activity with 2002, the same code
     * setupOtherModuleClicked sets; unlisted states are only logged and leave the screen
     * unchanged.
     */
    private fun handleViewState(viewState: ModuleDeterminationViewModel.ViewState) {
        when (viewState) {
            is ModuleDeterminationViewModel.ViewState.ModuleTypeBleModuleFlow -> {
                showMatrixModuleDetected()
            }
            is ModuleDeterminationViewModel.ViewState.SetupStepIntroFlow -> {
                configureForStepType(binding)
            }
            is ModuleDeterminationViewModel.ViewState.UseModuleSelected -> {
                setResult(RESULT_MATRIX_MODULE_FLOW)
                finish()
            }
            is ModuleDeterminationViewModel.ViewState.ChooseOptionsFlow -> {
                setResult(RESULT_CHOOSE_OPTIONS_FLOW)
                finish()
            }
            else -> {
                logger.error("Invalid External Module Type")
            }
        }
    }
}
