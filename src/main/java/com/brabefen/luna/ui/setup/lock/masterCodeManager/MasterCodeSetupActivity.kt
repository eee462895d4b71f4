/*
 * Runs the master code setup flow for one lock inside a navigation host, and turns the view
 * model's events into screen changes. The lock id comes from an intent extra and reaches the view
 * model through a Hilt assisted-factory creation callback. onCreate opens the processing screen
 * and then observes viewState. From there, FailResult opens the result screen, RetryResult returns
 * to processing, SuccessResult finishes with RESULT_OK, SkipResult rebuilds the task stack at the
 * house, and Failure clears to the keychain. Back presses show a confirmation dialog whose
 * positive button asks the view model to skip.
 */
package com.brabefen.luna.ui.setup.lock.masterCodeManager

import com.brabefen.luna.framework.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityMasterCodeSetupBinding
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class MasterCodeSetupActivity : BaseActivity() {

    /**
     * Read lazily, so the extra is taken from the intent on first use rather than while the
     * activity object is being constructed.
     */
    private val lockIdLazy: Lazy<String?> = lazy { readLockIdExtra() }
    /**
     * Built on the first back press and reused by later ones.
     */
    private val dialogBuilderLazy: Lazy<MaterialDialog.Builder> = lazy { createDialogBuilder() }
    /**
     * The extras producer lets the lock id be handed to the assisted factory when the view model
     * is first created.
     */
    private val viewModelLazy: Lazy<MasterCodeSetupActivityViewModel> =
        viewModels(extrasProducer = { createViewModelExtras() })

    /**
     * Assigned in onCreate; navigateToRetry and showResultScreen use it, so they must not run
     * before inflation.
     */
    lateinit var mViewBinding: ActivityMasterCodeSetupBinding

    private val mLockId get() = lockIdLazy.value
    private val viewModel get() = viewModelLazy.value
    private val dialogBuilder get() = dialogBuilderLazy.value

    private fun openHouseTask(houseId: String, lockId: String) {
        // Starts the whole rebuilt stack for this house and lock in one call, replacing the
        // current setup screens.
        LunaIntents.clearActivityStackToHouseTaskBuilder(this, houseId, lockId).startActivities()
    }

    private fun setResultAndFinish() {
        setResult(RESULT_OK)
        finish()
    }

    private fun createDialogBuilder() = MaterialDialog.Builder(this)
        .title(R.string.are_you_sure)
        .content(R.string.you_can_always_create_a_master_code_in_the_lock_settings)
        .positiveText(R.string.setup_later_button_text)
        .negativeText(R.string.continue_label)
        .onPositive(this::onDialogPositive)

    /**
     * The positive button is the "set up later" choice; the answer comes back through viewState as
     * SkipResult or Failure. The negative button has no callback.
     */
    private fun onDialogPositive(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        viewModel.skipAction()
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, lockId: String?): Intent =
            Intent(context, MasterCodeSetupActivity::class.java).putExtra("com.brabefen.lock_extras_key", lockId)
    }

    private fun readLockIdExtra() = intent.getStringExtra("com.brabefen.lock_extras_key")

    private fun createViewModelExtras(): CreationExtras {
        // Hilt invokes this lambda with the assisted factory; reading mLockId here triggers the
        // lazy intent read.
        return defaultViewModelCreationExtras.withCreationCallback<MasterCodeSetupActivityViewModelFactory> { factory ->
            val lockId = mLockId

            factory.create(lockId)
        }
    }

    private fun onBackClick(view: View) {
        // The header's back arrow goes through the same override as a back press, so it also shows
        // the confirmation dialog.
        onPerformBackPress()
    }

    private fun observeViewState() {
        // Touching viewModel here creates it if needed, which starts the lock lookup in its init
        // block.
        viewModel.viewState.observe(this) {
            handleViewState(it)
        }
    }

    /**
     * Processing is ignored; Failure can come from the initial lock lookup or from a skip without
     * a known house.
     */
    private fun handleViewState(result: ViewModelResult<MasterCodeSetupActivityViewModel.ViewState>) {
        when (result) {
            is ViewModelResult.Success -> {
                when (val viewState = result.value) {
                    is MasterCodeSetupActivityViewModel.ViewState.FailResult -> showResultScreen(viewState.needRetry)
                    MasterCodeSetupActivityViewModel.ViewState.RetryResult -> navigateToRetry()
                    MasterCodeSetupActivityViewModel.ViewState.SuccessResult -> {
                        setResultAndFinish()
                    }

                    is MasterCodeSetupActivityViewModel.ViewState.SkipResult -> {
                        openHouseTask(viewState.houseID, viewState.lockID)
                    }
                }
            }

            is ViewModelResult.Failure -> {
                startActivity(LunaIntents.clearActivityStackToKeychainIntent(this@MasterCodeSetupActivity))
            }

            is ViewModelResult.Processing -> {}
        }
    }

    /**
     * The processing destination gets the lock id under the "lockId" argument key.
     */
    fun navigateToRetry() {
        mViewBinding.headerActionBar.setTitle(R.string.setup_processing_title)

        val navigationArguments = Bundle()
        navigationArguments.putString("lockId", mLockId)

        findNavController(R.id.nav_master_code_setup_host_fragment).navigate(
            R.id.nav_master_code_setup_processing,
            navigationArguments
        )
    }

    /**
     * The title reflects whether another attempt is allowed; the generated direction carries the
     * lock id and the flag to the result screen.
     */
    fun showResultScreen(needRetry: Boolean) {
        mViewBinding.headerActionBar.let {
            if (needRetry) {
                it.setTitle(R.string.this_didnt_work_title)
            } else {
                it.setTitle(R.string.takes_a_skip_title)
            }
        }

        val direction = MasterCodeSetupFragmentDirections
            .actionNavMasterCodeSetupToNavMasterCodeSetupResult().apply {
                setLockId(this@MasterCodeSetupActivity.mLockId)
                setNeedRetry(needRetry)
            }

        findNavController(R.id.nav_master_code_setup_host_fragment).navigate(direction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mViewBinding = ActivityMasterCodeSetupBinding.inflate(layoutInflater)

        setContentView(mViewBinding.root)

        mViewBinding.headerActionBar.setNavigationOnClickListener { view: View -> onBackClick(view) }

        // The setup flow starts on the processing screen
        navigateToRetry()
        // Observation starts after the first navigation, so later events replace the processing
        // screen.
        observeViewState()
    }

    override fun onPerformBackPress() {
        dialogBuilder.show()
    }
}
