/*
 * Runs a mandatory firmware update screen for one lock, whose id arrives in the launching intent.
 * onCreate loads the lock and its capabilities from local storage, and the first use of the view
 * model builds it from that lock and starts the update. The activity then observes the view
 * model's header image, update state and result clicks. Each update state rearranges the header,
 * progress and result views. Final states either put a result fragment on the back stack or finish
 * with a result code.
 */
package com.brabefen.luna.ui.setup.lock

import com.brabefen.luna.framework.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.databinding.ActivitySetupFlowOtaBinding
import com.brabefen.luna.framework.local
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class LockUpdateActivity : BaseActivity() {


    companion object {
        val LOG = LoggerFactory.getLogger(this::class.java)

        /**
         * Result codes handed back to the caller when the activity finishes;
         * RESULT_REGISTRATION_INSTRUCTIONS is set when the user asks for module registration
         * instructions.
         */
        const val RESULT_INCOMPATIBLE_PHONE = 5001
        const val RESULT_UPDATE_LATER = 5002
        const val RESULT_RESTART = 5003
        const val RESULT_REGISTRATION_INSTRUCTIONS = 5004

        @JvmStatic
        fun createIntent(
            context: Context,
            lockId: String
        ): Intent {
            // The extra key must match the one onCreate checks, or the screen finishes at once
            // without running an update.
            val intent = Intent(context, LockUpdateActivity::class.java)
            intent.putExtra("com.brabefen.lock_extras_key", lockId)
            return intent
        }
    }

    /**
     * Set only in onCreate. It must be non-null before the view model is first touched, because
     * the factory callback dereferences it with !!.
     */
    private var lock: Lock? = null
    /**
     * Read with !! in showUpdatingFirmware, so it must have been found locally before the updating
     * state arrives.
     */
    private var lockCapabilities: LockCapabilities? = null

    @Inject
    lateinit var lockRepository: LockRepository

    @Inject
    lateinit var lockCapabilitiesRepository: LockCapabilitiesRepository

    // The view model is built by its assisted factory with the lock loaded in onCreate
    private val viewModel: LockUpdateViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<LockUpdateViewModelFactory> { factory ->
            return@withCreationCallback factory.create(lock!!)
        }
    })

    /**
     * Keeps the current exit dialog so it can be dismissed before a new one is shown and again in
     * onDestroy.
     */
    private var dialog: MaterialDialog? = null

    private lateinit var binding: ActivitySetupFlowOtaBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupFlowOtaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without an id the activity returns before touching viewModel, so the lazy view model,
        // which needs lock, is never created.
        if (intent.hasExtra("com.brabefen.lock_extras_key")) {
            val lockId = intent.getStringExtra("com.brabefen.lock_extras_key")
            lock = lockRepository.lockFromDB(lockId)
            lockCapabilities = lockCapabilitiesRepository.local.getDeviceCapabilities(lockId)

            // The id is logged only as a hash from idLogHash, never in plain form.
            LOG.debug("Mandatory update for lock: {}", BrabeFenUtils.idLogHash(lockId))
        } else {
            LOG.warn("Cannot perform a mandatory update for a lock without a lock id.")
            finish() // no lock id, abort
            return
        }

        // This is the first access to viewModel, so the view model is created here from the lock
        // loaded just above. It must stay after those assignments.
        viewModel.startTheOTAProcess()
        initViews()

        observeSerialNumber()
        observeFirmwareUpdateState()
        observeResultClickAction()
        // Keeps the display awake while the update runs. The flag is cleared again in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initViews() {
        binding.includeHeader.headerActionBarButton.setImageResource(R.drawable.ic_baseline_arrow_back_24)
        binding.includeHeader.headerActionBarTitle.setText(R.string.firmware_update)
        binding.includeHeader.headerActionBarButton.setOnClickListener {
            backButtonClicked()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        dismissDialog()
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Back never leaves this screen; it shows an explanatory dialog instead. When the lock can
     * pair multiple BLE connections, an extra instruction string is passed into the message.
     * Otherwise an empty argument is passed.
     */
    override fun onPerformBackPress() {
        with(lock) {
            this?.type
            val addKeyUser: String =
                if (this?.capabilities?.canPairMultipleBleConnections() == true) {
                    getString(R.string.pairing_add_key_instt_user)
                } else ""
            // Dismissing first keeps repeated back presses from stacking dialogs.
            dismissDialog()
            dialog = MaterialDialog.Builder(this@LockUpdateActivity)
                .title(R.string.exit_requires_pairing_error_title)
                .content(
                    R.string.exit_requires_pairing_error_message,
                    addKeyUser
                )
                .positiveText(R.string.ok)
                .onPositive { dialog: MaterialDialog, _: DialogAction -> dialog.dismiss() }
                .show()
        }
    }

    private fun observeSerialNumber() {
        viewModel.serialNumberForHeaderImage.observe(this) { state ->
            when (state) {
                is AuResult.Success -> {
                    // A missing product image URL becomes an empty string, which is still handed
                    // to Glide.
                    val imageUrl = state.value.mainImageUrls?.productImage ?: ""
                    loadHeaderImage(imageUrl)
                }
                is AuResult.Failure -> {
                    LOG.error("Failed to load header image Using Default image instead $state")
                    // On failure the bundled default drawable is used instead of a remote image.
                    loadDefaultHeaderImage(R.drawable.ic_default_pktprior)
                }
            }
        }
    }

    private fun observeProgress() {
        // Registered only from showUpdatingFirmware, so the progress bar and percentage are driven
        // only once the updating state has been reached.
        viewModel.currentProgress.observe(this) { progress ->
            showProgress(progress)
        }
    }

    private fun observeResultClickAction() {
        viewModel.lockUpdateResultClickAction.observe(this) { action ->
            when (action) {

                is LockUpdateResultClickAction.UpdateFailedTryAgainClick,
                is LockUpdateResultClickAction.UpdateFailedModuleRegistrationTryAgainClick,
                is LockUpdateResultClickAction.UpdateContactCustomerCareTryAgainClick -> {

                    // Pops the result fragment shown by showResultFragment, so the header and
                    // progress views become visible again for the retry.
                    if (this.supportFragmentManager.backStackEntryCount > 0) {
                        this.supportFragmentManager.popBackStack()
                    }

                    showHeaderViews()
                    showCheckingForUpdate()
                    viewModel.startAgainAfterItFailed()
                }

                is LockUpdateResultClickAction.UpdateFailedUpdateLaterClick,
                is LockUpdateResultClickAction.UpdateSuccessContinueClick -> {
                    // Both "update later" and "continue" report RESULT_OK to the caller.
                    this.setResult(RESULT_OK)
                    finish()
                }

                is LockUpdateResultClickAction.UpdateFailedModuleRegistrationInstructionsClick,
                is LockUpdateResultClickAction.UpdateCustomerCareRegistrationInstructionClick -> {
                    this.setResult(RESULT_REGISTRATION_INSTRUCTIONS)
                    finish()
                }

                // Unknown actions are deliberately ignored and leave the screen as it is.
                LockUpdateResultClickAction.UpdateUnknownAction -> {

                }
            }
        }
    }

    private fun observeFirmwareUpdateState() {
        viewModel.currentFWUpdateState.observe(this) { state ->
            handleFirmwareUpdateState(state)
        }
    }

    /**
     * The argument is used as an image URL and loaded as a bitmap into the header background.
     */
    private fun loadHeaderImage(serialID: String) {
        Glide
            .with(this@LockUpdateActivity)
            .asBitmap()
            .load(serialID)
            .into(binding.setupFlowOtaHeaderBackground)
    }

    private fun loadDefaultHeaderImage(headerDrawable: Int?) {
        Glide
            .with(this@LockUpdateActivity)
            .asDrawable()
            .load(headerDrawable)
            .into(binding.setupFlowOtaHeaderBackground)
    }

    private fun setHeaderText(titleText: String, bodyText: String) {
        binding.setupFlowOtaBody.text = bodyText
        binding.setupFlowOtaHeaderTitle.text = titleText
    }

    private fun hideProgressViews() {
        binding.otaProgress.visibility = View.GONE
        binding.setupFlowOtaProgress.visibility = View.GONE
        binding.setupFlowProgressPercent.visibility = View.GONE
    }

    private fun hideResultButtons() {
        binding.continueAndFinishSuccess.visibility = View.GONE
        binding.tryagainButton.visibility = View.GONE
        binding.updateLater.visibility = View.GONE
    }

    fun backButtonClicked() {
        onPerformBackPress()
    }

    /**
     * The fragment is added to the back stack under its class name so a retry click can pop it and
     * return to the progress layout.
     */
    private fun showResultFragment(resultFragment: LockUpdateFirmwareResult) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.setupFlow_fragment_container, resultFragment)
        transaction.addToBackStack(resultFragment.javaClass.simpleName)
        transaction.commit()
    }

    private fun showHeaderViews() {
        binding.setupFlowOtaHeaderTitle.visibility = View.VISIBLE
        binding.includeHeader.headerActionBar.visibility = View.VISIBLE
        binding.setupFlowOtaHeaderBackground.visibility = View.VISIBLE
    }

    /**
     * For example, a progress of 42 sets the bar to 42 and formats 42 through
     * format_string_percent for the label.
     */
    private fun showProgress(progress: Int) {
        binding.otaProgress.visibility = View.VISIBLE
        binding.setupFlowOtaProgress.visibility = View.VISIBLE
        binding.setupFlowProgressPercent.visibility = View.VISIBLE
        binding.setupFlowOtaProgress.progress = progress
        binding.setupFlowProgressPercent.text = getString(R.string.format_string_percent, progress)
    }

    private fun handleFirmwareUpdateState(
        currentState: LockUpdateViewModel.Companion.FirmwareUpdateState
    ) {
        // The when expression covers every FirmwareUpdateState, so adding a new state requires a
        // new branch here.
        return when (currentState) {
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_CHECKING_FOR_UPDATE ->
                showCheckingForUpdate()

            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_NOT_REQUIRED ->
                onFirmwareUpdateNotRequired()

            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATING_FW ->
                showUpdatingFirmware()

            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_FINISHED_WITH_SUCCESS ->
                showUpdateSuccess()

            // Three distinct error states all lead to the same generic failure result.
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_FINISHED_WITH_ERROR,
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR,
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_OTA_FAILED_WITH_ERROR ->
                showUpdateFailed()

            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_OTA_FAILED_MODULE_NOT_REGISTERED ->
                showModuleNotRegistered()
        }
    }

    private fun showCheckingForUpdate() {
        hideResultButtons()
        hideProgressViews()
        // Only otaProgress is shown again; the bar and the percentage stay hidden until the
        // updating state.
        binding.otaProgress.visibility = View.VISIBLE
        val titleText = getString(R.string.updating_please_stand_by)
        val bodyText = getString(R.string.checking_for_update)
        setHeaderText(titleText, bodyText)
    }

    private fun showModuleNotRegistered() {
        hideProgressViews()
        hideResultButtons()
        // The header is hidden so the result fragment has the screen. The success path, unlike
        // this one, leaves the background image visible.
        binding.setupFlowOtaHeaderTitle.visibility = View.GONE
        binding.includeHeader.headerActionBar.visibility = View.GONE
        binding.setupFlowOtaHeaderBackground.visibility = View.GONE
        showResultFragment(
            LockUpdateFirmwareResult.createInstance(
                this@LockUpdateActivity,
                LockUpdateResultType.LockUpModuleRegistrationFailed
            )
        )
    }

    private fun showUpdateFailed() {
        hideProgressViews()
        hideResultButtons()
        binding.setupFlowOtaHeaderTitle.visibility = View.GONE
        binding.includeHeader.headerActionBar.visibility = View.GONE
        binding.setupFlowOtaHeaderBackground.visibility = View.GONE
        showResultFragment(
            LockUpdateFirmwareResult.createInstance(
                this@LockUpdateActivity,
                LockUpdateResultType.LockUpdateResultFailed
            )
        )
    }

    private fun showUpdateSuccess() {
        hideProgressViews()
        hideResultButtons()
        binding.setupFlowOtaHeaderTitle.visibility = View.GONE
        binding.includeHeader.headerActionBar.visibility = View.GONE
        showResultFragment(
            LockUpdateFirmwareResult.createInstance(
                this@LockUpdateActivity,
                LockUpdateResultType.LockUpdateResultSuccess
            )
        )
    }

    private fun showUpdatingFirmware() {
        hideResultButtons()
        // The percentage label starts with whatever text it already has until the first progress
        // value arrives through observeProgress.
        binding.setupFlowOtaProgress.visibility = View.VISIBLE
        binding.setupFlowProgressPercent.visibility = View.VISIBLE
        val bodyText =
            if (lockCapabilities!!.hasIntegratedWiFi) getString(R.string.updating_integrated_wifi)
            else getString(R.string.updating_body)
        val titleText = getString(R.string.lock_setup_updating_title)
        setHeaderText(titleText, bodyText)
        observeProgress()
    }

    private fun onFirmwareUpdateNotRequired() {
        // When no update is needed, the mandatory flag for this lock is cleared and the caller
        // receives RESULT_OK. lock?.ID passes null if no lock was loaded.
        Prefs.setFirmwareUpdateMandatory(lock?.ID, false)
        setResult(RESULT_OK)
        finish()
    }

    private fun dismissDialog() {
        // Nothing is dismissed when no exit dialog has been shown yet.
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

}
