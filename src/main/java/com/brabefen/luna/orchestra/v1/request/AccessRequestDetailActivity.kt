/*
 * Shows one access request's details as a Compose screen inside this activity. Callers build the
 * launch intent with newIntent, which stores an ExtendedAccessRequest under
 * ARG_EXT_ACCESS_REQUEST. The view model factory receives those intent extras. onCreate watches
 * three view-model states and hands them, with a nav controller, a coroutine scope and the
 * activity itself, to AccessRequestDetailContent. The activity also maps error routes to string
 * resources and opens external links through a result launcher that logs an analytics event.
 */
package com.brabefen.luna.orchestra.v1.request

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.analytics.LunaAnalyticsLogger
import com.brabefen.luna.orchestra.components.ErrorStrings
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes
import com.brabefen.luna.orchestra.v1.util.WebHelper
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize

class AccessRequestDetailActivity : ComponentActivity() {

    /**
     * The same logger instance goes into the view model factory and is used by openExternalLink,
     * so both report through one object.
     */
    val analyticsLogger = LunaAnalyticsLogger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // A Unit key starts this effect once when the composition is first created, not on
            // each recomposition, so the system bar styling is applied a single time per activity
            // instance.
            LaunchedEffect(key1 = Unit) {
                runOnCreateEffect(this@AccessRequestDetailActivity)
            }
            val coroutineScope = rememberCoroutineScope()
            val navCtrl = rememberNavController()

            // collectAsState turns each flow into Compose State, so the content recomposes
            // whenever the view model emits a new value.
            val viewState = viewModel.accessRequestState.collectAsState()
            val processingState = viewModel.processingState.collectAsState()
            val lockState = viewModel.selectedLockState.collectAsState()

            MainTheme {
                // The State holders are passed, not their current values, so the content reads the
                // latest value itself during composition.
                AccessRequestDetailContent(
                    loading = processingState,
                    result = viewState,
                    controller = navCtrl,
                    lockInfo = lockState,
                    activity = this@AccessRequestDetailActivity,
                    scope = coroutineScope
                ).Content()
            }
        }
    }

    /**
     * The when has no else branch, so adding a constant to AccessDetailsRoutes.Errors stops
     * compilation until it is mapped here.
     */
    @Composable
    fun getErrorStrings(errors: AccessDetailsRoutes.Errors): ErrorStrings {
        return when (errors) {
            // Only SAVE_ERROR supplies a secondary button label, matching the only error screen
            // (AccessRequestErrorContent) that sets a secondaryCallback.
            AccessDetailsRoutes.Errors.SAVE_ERROR -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_save,
                R.string.generic_error_return_button,
                R.string.generic_error_secondary_return_button
            )
            AccessDetailsRoutes.Errors.DELETE_ERROR -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_delete,
                R.string.generic_error_return_button
            )
            AccessDetailsRoutes.Errors.APPROVE_ERROR_GENERAL -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_approve,
                R.string.generic_error_return_button
            )
            // A lock that is offline gets its own message, separate from the general approve
            // failure.
            AccessDetailsRoutes.Errors.APPROVE_ERROR_LOCK_OFFLINE -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_approve_offline,
                R.string.generic_error_return_button
            )
            AccessDetailsRoutes.Errors.DENY_ERROR -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_deny,
                R.string.generic_error_return_button
            )
            AccessDetailsRoutes.Errors.UNKNOWN_ERROR -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.generic_error_uknown_error,
                R.string.generic_error_return_button
            )
            AccessDetailsRoutes.Errors.REVOKE_ERROR -> ErrorStrings.fromId(
                R.string.generic_error_title,
                R.string.ihs_access_request_detail_error_revoke,
                R.string.generic_error_return_button
            )
        }
    }

    /**
     * Parses the error type from the navigation arguments, falling back to UNKNOWN_ERROR.
     */
    fun parseErrorFromArguments(arguments: Bundle?): AccessDetailsRoutes.Errors {
        // The bundle key is the name of the first nav argument declared by the
        // ACCESS_REQUEST_ERROR route, so the error argument must stay first in that list.
        val errorType = arguments?.getString(AccessDetailsRoutes.ACCESS_REQUEST_ERROR.navArgs.first().name)
        return if (errorType != null) {
            // valueOf matches names exactly, including case. For example, "DENY_ERROR" gives
            // DENY_ERROR, while "deny_error" throws and falls back to UNKNOWN_ERROR.
            val parsed = try {
                AccessDetailsRoutes.Errors.valueOf(errorType)
            } catch (t: IllegalArgumentException) {
                null
            }
            parsed ?: AccessDetailsRoutes.Errors.UNKNOWN_ERROR
        } else {
            AccessDetailsRoutes.Errors.UNKNOWN_ERROR
        }
    }

    /**
     * Created lazily on first access, which happens during the first composition, once intent and
     * application are available.
     */
    // Named apart on the JVM from getViewModel(), which hands the same view model to the screens.
    @get:JvmName("requestViewModel")
    private val viewModel: AccessRequestDetailViewModel by viewModels {
        // intent.extras is null when the activity is started without any extras, and the factory
        // is handed that null as is.
        AccessRequestDetailViewModel.Factory(
            Dispatchers.IO,
            this,
            intent.extras,
            application,
            analyticsLogger
        )
    }

    /**
     * Returns the same lazily created instance that onCreate observes, so the screens and the
     * activity share one view model.
     */
    fun getViewModel(): AccessRequestDetailViewModel = viewModel

    fun openExternalLink(url: String) {
        // Only AuResult.Success counts as success; any other result logs the error event.
        if (WebHelper.launchUrl(url, urlLauncher) is AuResult.Success) {
            analyticsLogger.logEvent("IHS_details_external_link_success")
        } else {
            analyticsLogger.logEvent("IHS_details_external_link_error")
        }
    }

    /**
     * accessRequestId is always set, while accessRequest is filled only when the caller already
     * holds the full request.
     */
    @Parcelize
    data class ExtendedAccessRequest(
        val accessRequestId: String,
        val accessRequest: AccessRequest? = null
    ): Parcelable

    companion object {

        // arguments
        const val ARG_EXT_ACCESS_REQUEST: String = "accessRequest-ext"

        /**
         * This overload sends only the id, so accessRequest stays null in the extra.
         */
        @JvmStatic
        fun newIntent(context: Context, accessRequestId: String): Intent {
            return Intent(
                context, AccessRequestDetailActivity::class.java
            ).apply {
                putExtra(
                    ARG_EXT_ACCESS_REQUEST,
                    ExtendedAccessRequest(accessRequestId)
                )
            }
        }

        /**
         * The id is taken from accessRequest.accessId, which keeps both fields of the extra
         * consistent.
         */
        @JvmStatic
        fun newIntent(context: Context, accessRequest: AccessRequest): Intent {
            return Intent(
                context, AccessRequestDetailActivity::class.java
            ).apply {
                putExtra(
                    ARG_EXT_ACCESS_REQUEST,
                    ExtendedAccessRequest(accessRequest.accessId, accessRequest)
                )
            }
        }
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED. A property
     * initializer runs during construction, which meets that rule. The result is only logged.
     */
    private val urlLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Log.i("Web", "${it.resultCode} == ${it.data}")
        }

}

/**
 * The insets are read first because setEdgeToEdge needs them. Icons are dark when dark mode is
 * off, so they contrast with light system bars.
 */
fun runOnCreateEffect(activity: AccessRequestDetailActivity) {
    val osInsets = com.pelnetro.design.utils.UiUtils.getOsInsets(activity)
    // set status and nav button color
    com.pelnetro.design.utils.UiUtils.setEdgeToEdge(activity, osInsets, useDarkIcons = !Preferences.isDarkMode() { activity.baseContext })
}
