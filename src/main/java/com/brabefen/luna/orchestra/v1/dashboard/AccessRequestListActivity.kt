package com.brabefen.luna.orchestra.v1.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.analytics.LunaAnalyticsLogger
import com.brabefen.luna.databinding.ActivityIhsAccessRequestListBinding
import com.brabefen.luna.orchestra.components.ErrorStrings
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentActivity
import com.brabefen.luna.orchestra.v1.request.AccessRequestDetailActivity
import com.brabefen.luna.system.notifications.handler.v3.orihs.OrihsNotificationBroadcastReceiver
import com.brabefen.luna.ui.main.AbstractNavigationActivity
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccessRequestListActivity : AbstractNavigationActivity() {

    private lateinit var binding: ActivityIhsAccessRequestListBinding

    private lateinit var orchestraBroadcastReceiver: OrihsNotificationBroadcastReceiver

    internal val viewModel by viewModels<AccessRequestListViewModel> {
        AccessRequestListViewModel.Factory(Dispatchers.IO, application)
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, AccessRequestListActivity::class.java).also {
                // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
                // stacking a second copy, so only one list and one notification receiver are live
                // from this path.
                it.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
        }

        /**
         * These codes let onActivityResult tell a detail return from an enrollment return. They
         * must stay distinct.
         */
        const val REQUEST_CODE_DETAILS = 1
        const val REQUEST_CODE_ENROLL = 2

        internal val analyticsLogger = LunaAnalyticsLogger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registerNotificationReceiver()

        binding = ActivityIhsAccessRequestListBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.accessListComposeView.setContent {
            val scope = rememberCoroutineScope()
            val enrolledState = viewModel.enrolledState.collectAsState()
            MainTheme {
                AccessRequestContent(
                    this@AccessRequestListActivity, scope, enrolledState
                )
            }
        }
    }

    /**
     * Registers the notification receiver that refreshes the access list when a notification
     * arrives.
     */
    private fun registerNotificationReceiver() {
        // The refresh is launched rather than awaited, so the callback returns at once. Running it
        // in lifecycleScope cancels it if the activity is destroyed.
        orchestraBroadcastReceiver = OrihsNotificationBroadcastReceiver(this) { _, _ ->
            lifecycleScope.launch {
                refreshAccessList()
            }
            true
        }
        // Adding the receiver as an observer ties it to this activity's lifecycle events.
        lifecycle.addObserver(orchestraBroadcastReceiver)
    }

    fun startEnrollment() {
        startActivityForResult(OrchestraEnrollmentActivity.newIntent(this), REQUEST_CODE_ENROLL)
    }

    fun openRequestDetail(requestId: String) {
        startActivityForResult(
            AccessRequestDetailActivity.newIntent(this, requestId),
            REQUEST_CODE_DETAILS
        )
    }

    /**
     * Helper function users can trigger to refresh the access list.
     */
    suspend fun refreshAccessList() {
        // Each outcome logs exactly one analytics event.
        when (viewModel.loadAccessList()) {
            is AuResult.Success -> {
                analyticsLogger.logEvent("IHS_list_pull_to_refresh_get_success")
            }
            is AuResult.Failure -> {
                analyticsLogger.logEvent("IHS_list_pull_to_refresh_error")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // refreshAccessList suspends, so it needs a coroutine scope here.
        lifecycleScope.launch {
            when (requestCode) {
                // The result code is ignored here, so the list is reloaded after any return from a
                // detail screen.
                REQUEST_CODE_DETAILS -> {
                    refreshAccessList()
                }
                // Only RESULT_FIRST_USER counts as a finished enrollment and triggers a recheck.
                // Any other result, including a cancel, closes the list, because it cannot be
                // shown to a user who is not enrolled.
                REQUEST_CODE_ENROLL -> when (resultCode) {
                    RESULT_FIRST_USER -> {
                        viewModel.checkEnrollment()
                    }
                    else -> {
                        finish()
                    }
                }
            }
        }
    }

    @Composable
    fun LoadError(onRetry: () -> Unit) {
        // The close action finishes the activity, not just the error screen.
        IHSErrorScreen(
            onRetry = { onRetry() },
            onClose = { finish() },
            errorStrings = ErrorStrings(
                stringResource(2132084924),
                stringResource(2132085128),
                stringResource(2132083035)
            )
        )
    }

    @Composable
    fun EnrollError(onRetry: () -> Unit) {
        // This differs from LoadError only in its second string.
        IHSErrorScreen(
            onRetry = { onRetry() },
            onClose = { finish() },
            errorStrings = ErrorStrings(
                stringResource(2132084924),
                stringResource(2132085137),
                stringResource(2132083035)
            )
        )
    }
}
