package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityRfrNotificationBinding
import com.brabefen.luna.framework.OnBackPressedHandler
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.notification.RFRNotificationViewModel
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.ui.startup.LandingPage
import com.brabefen.luna.ui.widgets.OrchestraToolbar
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

/**
 * Shows the state of a remote factory reset request and routes the user on from there.
 */
@AndroidEntryPoint
class RFRNotificationActivity : AAELunaBaseActivity() {

    /**
     * Assigned in onCreate before any toolbar call or observer runs.
     */
    private lateinit var actionbarLayout: OrchestraToolbar

    private val viewModel: RFRNotificationViewModel by viewModels()

    private lateinit var binding: ActivityRfrNotificationBinding

    companion object {

        /**
         * Create an Intent to start this activity
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, RFRNotificationActivity::class.java)
        }

        /**
         * Handle the [value] and take the appropriate action depending on which state the
         * view model is in.
         */
        private fun RFRNotificationActivity.handleResult(value: ViewModelResult<out Any>) {
            when (value) {
                is ViewModelResult.Success<out Any> -> {
                    binding.rfrProgress.visibility = View.GONE
                    // A Success here must carry a ViewState; any other payload throws
                    // ClassCastException.
                    renderViewState(value.value as RFRNotificationViewModel.ViewState)
                }
                is ViewModelResult.Failure -> {
                    binding.rfrProgress.visibility = View.GONE
                }
                is ViewModelResult.Processing -> {
                    // The progress indicator shows only while Processing. A Failure hides it.
                    binding.rfrProgress.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Open the Landing page on close of this activity
         */
        private fun onToolbarRightClick(activity: RFRNotificationActivity) {
            with(activity) {
                navigateToLanding()
            }
        }

        /**
         * Open the Landing page on close of this activity
         */
        private fun onToolbarMenuClick(activity: RFRNotificationActivity) {
            with(activity) {
                navigateToLanding()
            }
        }
    }

    /**
     * Navigate to the Landing Page on close of this activity
     */
    private fun navigateToLanding() {
        // Finishing after the start means back cannot return to this screen.
        startActivity(LandingPage.createIntent(this, LandingPage::class.java, null))
        finish()
    }

    /**
     * Render the [viewState] produced from the view model
     */
    private fun renderViewState(viewState: RFRNotificationViewModel.ViewState) {
        when (viewState) {
            is RFRNotificationViewModel.ViewState.FactoryResetDeniedOrPending -> {
                // Denied and pending requests share one fragment. Using replace means repeated
                // emissions swap the fragment instead of stacking it.
                val fragment = FactoryResetStatusFragment.newIntent(viewState.response)
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit()
            }
            RFRNotificationViewModel.ViewState.FactoryResetGranted -> {
                // A granted reset continues into the add-device flow, and this activity is closed
                // behind it.
                startActivity(AddDeviceActivityReskinned.createIntent(this))
                finish()
            }
            RFRNotificationViewModel.ViewState.NoResetRequestFound -> {
                navigateToLanding()
            }
        }
    }

    /**
     * Observe the View Model and react as necessary when the view model result values are produced
     */
    private fun observeViewModel() {
        // Results are delivered only while this activity is at least started.
        viewModel.ldViewState.observe(this) { value ->
            handleResult(value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRfrNotificationBinding.inflate(layoutInflater)
        actionbarLayout = binding.rfrNotificationToolbar
        setContentView(binding.root)
        actionbarLayout.apply {
            setTitle(getString(R.string.rfr_toolbar_title_factory_reset))
            showRightMenuIcon()
            setRightClickListener {
                onToolbarRightClick(this@RFRNotificationActivity)
            }
            setMenuClickListener {
                onToolbarMenuClick(this@RFRNotificationActivity)
            }
        }
        // This must follow binding setup, because handleResult reads binding.rfrProgress.
        observeViewModel()

        // Back always leads to the landing page instead of returning to whatever started this
        // activity.
        OnBackPressedHandler(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateToLanding()
            }
        })
    }
}
