/*
 * Runs the lock handing setup flow as a host activity for a navigation graph. Its view model is
 * built from the lock ID and break flag in the launching intent. Each view state the model emits
 * becomes a toolbar change, a move between the setup and result fragments, a skip dialog, or a new
 * activity. Back presses and the toolbar navigation icon are both sent to the view model, which
 * decides the next state. The dialog's positive button also goes back into the model. A failure
 * result launches the intent built by `LunaIntents.clearActivityStackToKeychainIntent`.
 */
package com.brabefen.luna.ui.setup.lock.handing.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.navigation.findNavController
import base.LunaBaseActivity
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityHandingLockBinding
import com.brabefen.luna.ui.setup.lock.handing.model.HandingResult
import com.brabefen.luna.ui.setup.lock.handing.viewmodel.HandingLockActivityViewModel
import com.brabefen.luna.ui.setup.lock.handing.viewmodel.HandingLockActivityViewModelFactory
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class HandingLockActivity : LunaBaseActivity() {

    /**
     * The view model comes from a Hilt assisted factory, which receives the creation callback
     * through the default creation extras. A missing lock ID extra gives null, and a missing break
     * extra gives false.
     */
    private val viewModel: HandingLockActivityViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<HandingLockActivityViewModelFactory> { factory ->
            val enableBreak = intent.getBooleanExtra(ENABLE_BREAK, false)
            // This literal key must match the one written in `createIntent`; otherwise the factory
            // gets a null lock ID.
            val lockID = intent.getStringExtra("com.brabefen.lock_extras_key")
            factory.create(lockID, enableBreak)
        }
    })

    /**
     * Assigned in `onCreate` before the view state is observed. Every state handler and toolbar
     * update depends on it being set first.
     */
    lateinit var mViewBinding: ActivityHandingLockBinding

    /**
     * Built lazily once and reused. Each `show()` call opens a new dialog from the same builder.
     * Only the positive button has a handler, and it calls `skipAction` so the model can emit the
     * next state.
     */
    private val dialogBuilder: MaterialDialog.Builder by lazy {
        MaterialDialog.Builder(this)
            .title(R.string.dialog_handing_lock_skip_title)
            .content(R.string.dialog_handing_lock_skip_message)
            .positiveText(R.string.dialog_handing_lock_skip_positive)
            .negativeText(R.string.dialog_handing_lock_skip_negative)
            .onPositive { _, _ ->
                viewModel.skipAction()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mViewBinding = ActivityHandingLockBinding.inflate(layoutInflater)
        setSupportActionBar(mViewBinding.handingLockToolbar)

        mViewBinding.handingLockToolbar.apply {
            title = getString(R.string.title_setup)
            setNavigationOnClickListener {
                onNavigationClick(it)
            }
        }

        // The content view must be set before `observeViewState`. An `Idle` state looks up the nav
        // host by ID, and that lookup fails if the layout is not yet attached.
        setContentView(mViewBinding.root)

        observeViewState()
    }

    /**
     * This base-class hook routes the system back action to the view model instead of finishing
     * the activity directly.
     */
    override fun onPerformBackPress() {
        viewModel.clickBack()
    }

    private fun observeViewState() {
        viewModel.viewState.observe(this) { viewState ->
            handleViewModelResult(viewState)
        }
    }

    /**
     * The toolbar icon behaves exactly like a back press.
     */
    private fun onNavigationClick(view: View) {
        onPerformBackPress()
    }

    private fun handleViewModelResult(result: ViewModelResult<*>) {
        when (result) {
            is ViewModelResult.Success<*> -> {
                // Assumes every success value is a `ViewState`. Any other type throws
                // `ClassCastException` at this cast.
                when (val state = result.value as HandingLockActivityViewModel.ViewState) {
                    is HandingLockActivityViewModel.ViewState.Idle -> {
                        showSetup(state.lockID, state.enableBreak)
                    }
                    is HandingLockActivityViewModel.ViewState.HouseIdFound -> {
                        LOG.info("House id found")
                    }
                    is HandingLockActivityViewModel.ViewState.ShowBackIcon -> {
                        mViewBinding.handingLockToolbar.setNavigationIcon(R.drawable.ic_back_arrow_blue_24dp)
                    }
                    is HandingLockActivityViewModel.ViewState.Result -> {
                        showResult(state.lockID,state.result, state.enableBreak)
                    }
                    is HandingLockActivityViewModel.ViewState.RetryResult -> {
                        mViewBinding.handingLockToolbar.setTitle(R.string.title_setup)
                        // This action starts from the result fragment, so it only works while that
                        // fragment is the current destination. `handing` is set to true for the
                        // setup screen it opens.
                        val direction = HandingLockResultFragmentDirections.actionNavHandingLockResultToNavHandingLockSetup()
                        direction.lockId = state.lockID
                        direction.handing = true

                        this.findNavController(R.id.navHostHandingLockActivity).navigate(direction)
                    }
                    is HandingLockActivityViewModel.ViewState.SkipResult -> {
                        openHouseTask(state.houseID, state.lockID)
                    }
                    is HandingLockActivityViewModel.ViewState.Finish -> {
                        finishWithOk()
                    }
                    is HandingLockActivityViewModel.ViewState.ShowDialog->{
                        // May be shown again on each `ShowDialog` state; no earlier dialog is
                        // dismissed here.
                        dialogBuilder.show()
                    }
                    is HandingLockActivityViewModel.ViewState.GetHelp->{
                        startActivity(state.intent)

                    }
                }
            }
            is ViewModelResult.Processing -> {
                LOG.info("Handing lock ...")
            }
            is ViewModelResult.Failure -> {
                LOG.error("Handing Lock Error: ${result.message}")
                // After logging the failure message, the flow is left for the keychain intent
                // rather than this activity reporting a result.
                startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
            }
        }
    }

    private fun finishWithOk() {
        // Signals success to the caller that launched this activity for a result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun openHouseTask(houseID: String, lockId: String) {
        LunaIntents.clearActivityStackToHouseTaskBuilder(this, houseID, lockId)
            .startActivities()
    }

    private fun showSetup(lockId: String?, enableBreak: Boolean) {

        mViewBinding.handingLockToolbar.apply {
            title = getString(R.string.title_setup)
            // The break flag picks the icon. For example, `enableBreak` = true shows `ic_cancel`,
            // and false shows the back arrow.
            setNavigationIcon(if (enableBreak) R.drawable.ic_cancel else R.drawable.ic_back_arrow_blue_24dp)
        }

        LOG.info("Handing Lock setup: $lockId")
        val navController = this.findNavController(R.id.navHostHandingLockActivity)
        // Navigates by destination ID with an argument bundle, unlike the other transitions, which
        // use generated directions.
        navController.navigate(
            R.id.navHandingLockSetup,
            HandingLockSetupFragmentArgs.Builder()
                .setLockId(lockId)
                .setEnableBreak(enableBreak)
                .build()
                .toBundle()
        )
    }

    private fun showResult(lockId: String?, result: HandingResult, enableBreak: Boolean) {
        // The result screen always shows the back arrow, whatever `enableBreak` is. Only the title
        // depends on the result.
        mViewBinding.handingLockToolbar.setNavigationIcon(R.drawable.ic_back_arrow_blue_24dp)

        when (result) {
            HandingResult.SUCCESSFUL -> {
                mViewBinding.handingLockToolbar.apply {
                    setTitle(R.string.title_setup)
                }
            }
            HandingResult.SKIP -> {
                mViewBinding.handingLockToolbar.apply {
                    setTitle(R.string.title_handing_lock_skip)
                }
            }
            HandingResult.RETRY -> {
                mViewBinding.handingLockToolbar.apply {
                    setTitle(R.string.title_handing_lock_retry)
                }
            }
        }

        // Passes the lock ID, result and break flag so the result fragment has the same context
        // the setup screen had.
        val direction = HandingLockSetupFragmentDirections.actionNavHandingLockSetupToNavHandingLockResult()
        direction.lockId = lockId
        direction.result = result
        direction.enableBreak = enableBreak

        this.findNavController(R.id.navHostHandingLockActivity).navigate(direction)
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(HandingLockActivity::class.java.simpleName)

        /**
         * Extra key for the break flag, shared by `createIntent` and the view model extras
         * producer.
         */
        const val ENABLE_BREAK = "HandingLockActivity.enableBreak"

        @JvmStatic
        fun createIntent(context: Context, lockId: String?, enableBreak: Boolean): Intent {
            return Intent(context, HandingLockActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra(ENABLE_BREAK, enableBreak)
        }
    }
}
