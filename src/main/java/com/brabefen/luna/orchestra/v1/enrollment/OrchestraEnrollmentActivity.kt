/*
 * Runs a multi-screen enrollment flow in Compose, moving the user between a first screen,
 * subscribe and enable screens, and error screens according to state that the view model
 * publishes. Two flows drive navigation: the enrollment status routes to an error screen or
 * finishes the activity on success, and the browser state reacts when an opened web page returns.
 * Button handlers log an analytics event and then navigate, call the view model, open a browser or
 * finish. Opening a browser first records the pending request in the view model, and the
 * launcher's callback then reports the return back to it.
 */
package com.brabefen.luna.orchestra.v1.enrollment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.navOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.analytics.LunaAnalyticsLogger
import com.brabefen.luna.orchestra.components.ErrorStrings
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.components.IHSGenericErrorScreen
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel.BrowserEvent
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel.BrowserState
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel.OrchEnrollStatus
import com.brabefen.luna.orchestra.v1.enrollment.screens.EnableScreen
import com.brabefen.luna.orchestra.v1.enrollment.screens.FirstScreen
import com.brabefen.luna.orchestra.v1.enrollment.screens.SubscribeScreen
import com.brabefen.luna.orchestra.v1.util.WebHelper
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

class OrchestraEnrollmentActivity : ComponentActivity() {

    /**
     * Obtained through the activity's view model store with a custom factory, so the same instance
     * outlives configuration changes while the activity stays alive.
     */
    private val viewModel by viewModels<OrchestraEnrollmentViewModel> { OrchestraEnrollmentViewModel.Factory() }
    /**
     * Created once per activity instance and passed into every handler that logs an event.
     */
    private val analyticsLogger = LunaAnalyticsLogger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberNavController()
            val viewState by viewModel.state.collectAsState()
            val browserState by viewModel.browserState.collectAsState()

            // Keyed on the status, so the block runs again only when the status changes; two
            // GENERAL_ERROR values in a row lead to one navigation to ERROR_GENERIC.
            LaunchedEffect(viewState.enrollStatus) {
                when(viewState.enrollStatus) {
                    OrchEnrollStatus.GENERAL_ERROR -> {
                        navController.navigate("ERROR_GENERIC")
                        return@LaunchedEffect
                    }
                    OrchEnrollStatus.ACCOUNT_NOT_FOUND -> {
                        navController.navigate("ERROR_NO_ACCOUNT")
                        return@LaunchedEffect
                    }
                    OrchEnrollStatus.ACCOUNT_ALREADY_USED -> {
                        navController.navigate("ERROR_ACCOUNT_CONFLICT")
                        return@LaunchedEffect
                    }
                    // The success path sets result code 1, which is Activity.RESULT_FIRST_USER
                    // rather than RESULT_OK, so callers must compare against
                    // SIGNUP_ACTIVITY_DONE_RESULT_CODE.
                    OrchEnrollStatus.SUCCESS -> {
                        analyticsLogger.logEvent("IHS_enroll_success")
                        setResult(SIGNUP_ACTIVITY_DONE_RESULT_CODE)
                        finish()
                        return@LaunchedEffect
                    }
                    else -> {}
                }
            }

            // This runs in the composition body, not in an effect, so it is evaluated on every
            // recomposition in which browserState holds RETURNED.
            with(browserState) {
                if(this != null) {
                    when(this.state) {
                        BrowserState.RETURNED -> {
                            when (this.event) {
                                BrowserEvent.SUBSCRIBE -> {
                                    // Popping up to SUBSCRIBE, which is kept, drops any screens
                                    // above it before ENABLE is pushed; for example, a stack of
                                    // FIRST, SUBSCRIBE, ERROR_NO_ACCOUNT becomes FIRST, SUBSCRIBE,
                                    // ENABLE.
                                    navController.navigate("ENABLE", navOptions {
                                        popUpTo("SUBSCRIBE") {inclusive = false }
                                    })
                                }
                                BrowserEvent.HARDWARE, BrowserEvent.SUPPORT -> {}
                            }

                            // Both clears run for every returned event, including HARDWARE and
                            // SUPPORT, which cause no navigation.
                            viewModel.clearErrorState()
                            viewModel.clearPendingBrowserRequest()
                        }
                        else -> {}
                    }
                }
            }

            // Read outside the NavHost so the error screens below show the email from the latest
            // collected state.
            val userEmail = viewState.userEmail

            MainTheme {
            NavHost(navController = navController, startDestination = "FIRST") {

                // FIRST SCREEN
                composable(route = "FIRST") {

                    // Logs each time the FIRST destination enters composition, so returning to it
                    // by navigating up logs the start event again.
                    LaunchedEffect(Unit) {
                        analyticsLogger.logEvent("IHS_enroll_start")
                    }

                    FirstScreen(
                        onContinue = {
                            this@OrchestraEnrollmentActivity.onContinueClicked(
                                viewModel,
                                this@OrchestraEnrollmentActivity.analyticsLogger,
                                lifecycleScope,
                                navController
                            )
                        },
                        onBack = { this@OrchestraEnrollmentActivity.onBackClicked(navController, this@OrchestraEnrollmentActivity) }
                    )
                }

                // SUBSCRIBE SCREEN
                composable(route = "SUBSCRIBE") {
                    // Continue starts enrollment directly; the outcome comes back only through
                    // enrollStatus and the effect above.
                    SubscribeScreen(
                        state = viewState,
                        onContinue = { this@OrchestraEnrollmentActivity.onEnrollClicked(viewModel, this@OrchestraEnrollmentActivity.analyticsLogger) },
                        onBack = { this@OrchestraEnrollmentActivity.onSubscribeBackClicked(navController, this@OrchestraEnrollmentActivity) },
                        onGotoWeb = { this@OrchestraEnrollmentActivity.onSubscribeWebClicked(this@OrchestraEnrollmentActivity, this@OrchestraEnrollmentActivity.analyticsLogger) }
                    )
                }

                // ENABLE SCREEN
                composable(route = "ENABLE") {
                    // Enrolling here calls the same view model method as the subscribe screen's
                    // continue button.
                    EnableScreen(
                        viewState,
                        onEnroll = { this@OrchestraEnrollmentActivity.onEnableClicked(viewModel, this@OrchestraEnrollmentActivity.analyticsLogger) },
                        onBack = { this@OrchestraEnrollmentActivity.onEnableBackClicked(navController) }
                    )
                }

                // INCOMPATIBLE DEVICE
                composable(route = "INCOMPATIBLE") {
                    // Both buttons only log and then open a browser or finish; nothing here
                    // navigates within the flow.
                    IHSErrorScreen(
                        onPrimaryButton = {this@OrchestraEnrollmentActivity.onIncompatibleWebClicked(this@OrchestraEnrollmentActivity.analyticsLogger) },
                        onQuitButton = {this@OrchestraEnrollmentActivity.onIncompatibleQuitClicked(this@OrchestraEnrollmentActivity.analyticsLogger, this@OrchestraEnrollmentActivity) },
                        errorStrings = ErrorStrings.fromId(R.string.error_nfc_neg_label, R.string.error_nfc_neg_primary, R.string.error_nfc_neg_secondary)
                    )
                }

                // ERROR - GENERIC
                composable(route = "ERROR_GENERIC") {
                    // The back arrow and the large button both navigate up, returning to the
                    // screen that the enrollment status navigated away from.
                    IHSGenericErrorScreen(
                        onBackClicked = { this@OrchestraEnrollmentActivity.onGenericErrorBackClicked(navController) },
                        title = stringResource(R.string.error_generic_error_label),
                        message = stringResource(R.string.error_generic_error_primary),
                        showBackButton = true,
                        showCloseButton = false,
                        primaryLargeButtonText = stringResource(R.string.error_generic_okay),
                        onPrimaryLargeButtonClicked = { this@OrchestraEnrollmentActivity.onGenericErrorBackClicked(navController) }
                    )
                }

                // ERROR - NO ACCOUNT
                composable(route = "ERROR_NO_ACCOUNT") {
                    // Its web button opens the SUBSCRIBE page, so returning from that browser
                    // takes the RETURNED branch above and moves to ENABLE.
                    IHSErrorScreen(
                        onPrimaryButton = {this@OrchestraEnrollmentActivity.onNoAccountWebClicked(this@OrchestraEnrollmentActivity.analyticsLogger)},
                        onQuitButton = {this@OrchestraEnrollmentActivity.onNoAccountQuitClicked(this@OrchestraEnrollmentActivity.analyticsLogger, this@OrchestraEnrollmentActivity)},
                        errorStrings = ErrorStrings.fromId(R.string.error_nfc_neg_label, R.string.error_generic_account_error_label, R.string.error_generic_account_error_secondary)
                    ) {
                        PelneTroListItem(
                            title = stringResource(R.string.error_generic_email_label),
                            secondary = userEmail,

                            )

                        PelneTroListItem(
                            title = stringResource(R.string.global_phone_number),
                            secondary = stringResource(R.string.ihs_enroll_noaccount_phone),
                        )
                    }
                }

                // ERROR - TIED TO ANOTHER
                composable(route = "ERROR_ACCOUNT_CONFLICT") {
                    // Its web button opens the SUPPORT page, whose return only clears the view
                    // model's error and pending state.
                    IHSErrorScreen(
                        onPrimaryButton = {this@OrchestraEnrollmentActivity.onConflictWebClicked(this@OrchestraEnrollmentActivity.analyticsLogger)},
                        onQuitButton = {this@OrchestraEnrollmentActivity.onConflictQuitClicked(this@OrchestraEnrollmentActivity.analyticsLogger, this@OrchestraEnrollmentActivity)},
                        errorStrings = ErrorStrings.fromId(R.string.error_nfc_neg_label, R.string.error_generic_account_conflict_label, R.string.error_generic_account_conflict_primary)
                    ) {
                        PelneTroListItem(
                            title = stringResource(R.string.error_generic_email_label),
                            secondary = userEmail
                        )

                        PelneTroListItem(
                            title = stringResource(R.string.global_phone_number),
                            secondary = stringResource(R.string.ihs_enroll_noaccount_phone)
                        )
                    }
                }
            }
            }
        }
    }

    /**
     * Logs the tap, then waits for the view model's compatibility answer and routes to SUBSCRIBE
     * on true or INCOMPATIBLE on false.
     */
    private fun onContinueClicked(
        viewModel: OrchestraEnrollmentViewModel,
        analyticsLogger: LunaAnalyticsLogger,
        coroutineScope: LifecycleCoroutineScope,
        navController: NavHostController
    ) {
        analyticsLogger.logEvent("IHS_enroll_firstscreen_continue")

        // launchWhenStarted suspends the block while the lifecycle is below STARTED, so navigation
        // never runs while the activity is stopped.
        coroutineScope.launchWhenStarted {
            val result = viewModel.awaitCompatibleLockResponse()
            when(result) {
                true -> {
                    analyticsLogger.logEvent("IHS_enroll_hardware_compat_success")
                    navController.navigate("SUBSCRIBE")
                }
                false -> {
                    analyticsLogger.logEvent("IHS_enroll_hardware_compat_failure")
                    navController.navigate("INCOMPATIBLE")
                }
            }
        }
    }

    /**
     * navigateUp returns false when there is nothing to pop, such as at the FIRST start
     * destination, and then the activity finishes with no result set, which callers receive as
     * RESULT_CANCELED.
     */
    private fun onBackClicked(navController: NavHostController, activity: Activity) {
        if (!navController.navigateUp()) {
            activity.finish()
        }
    }

    /**
     * Logs the subscribe-screen event and starts enrollment; no navigation happens here.
     */
    private fun onEnrollClicked(viewModel:
                                OrchestraEnrollmentViewModel,
                                analyticsLogger: LunaAnalyticsLogger
    ) {
        analyticsLogger.logEvent("IHS_enroll_subscribescreen_enable")
        viewModel.enroll()
    }

    /**
     * Same behavior as onBackClicked: it finishes only when there is no destination to navigate up
     * to.
     */
    private fun onSubscribeBackClicked(navController: NavHostController, activity: Activity) {
        if (!navController.navigateUp()) {
            activity.finish()
        }
    }

    /**
     * The activity is passed in explicitly, although openBrowser is also reachable on this
     * instance.
     */
    private fun onSubscribeWebClicked(activity: OrchestraEnrollmentActivity, analyticsLogger: LunaAnalyticsLogger
    ) {
        analyticsLogger.logEvent("IHS_enroll_subscribescreen_gotoweb")
        activity.openBrowser(BrowserEvent.SUBSCRIBE)
    }

    private fun onEnableClicked(viewModel: OrchestraEnrollmentViewModel, analyticsLogger: LunaAnalyticsLogger) {
        analyticsLogger.logEvent("IHS_enroll_enablescreen_enable")
        viewModel.enroll()
    }

    /**
     * Unlike the other back handlers, this one never finishes the activity, even if navigateUp
     * fails.
     */
    private fun onEnableBackClicked(navController: NavHostController) {
        navController.navigateUp()
    }

    private fun onIncompatibleWebClicked(analyticsLogger: LunaAnalyticsLogger) {
        analyticsLogger.logEvent("IHS_enroll_incompatible_gotoweb")
        this@OrchestraEnrollmentActivity.openBrowser(BrowserEvent.HARDWARE)
    }

    private fun onIncompatibleQuitClicked(analyticsLogger: LunaAnalyticsLogger, activity: Activity) {
        analyticsLogger.logEvent("IHS_enroll_incompatible_quit")
        activity.finish()
    }

    /**
     * Shared by both buttons on the generic error screen.
     */
    private fun onGenericErrorBackClicked(navController: NavHostController) {
        navController.navigateUp()
    }

    /**
     * Uses the SUBSCRIBE event, not a separate one, so its return follows the subscribe path.
     */
    private fun onNoAccountWebClicked(analyticsLogger: LunaAnalyticsLogger) {
        analyticsLogger.logEvent("IHS_enroll_noaccount_gotoweb")
        this@OrchestraEnrollmentActivity.openBrowser(BrowserEvent.SUBSCRIBE)
    }

    private fun onNoAccountQuitClicked(analyticsLogger: LunaAnalyticsLogger, activity: Activity) {
        analyticsLogger.logEvent("IHS_enroll_noaccount_quit")
        activity.finish()
    }

    /**
     * The SUPPORT event matches no navigation in the RETURNED branch.
     */
    private fun onConflictWebClicked(analyticsLogger: LunaAnalyticsLogger) {
        analyticsLogger.logEvent("IHS_enroll_account_exists_gotoweb")
        this@OrchestraEnrollmentActivity.openBrowser(BrowserEvent.SUPPORT)
    }

    private fun onConflictQuitClicked(analyticsLogger: LunaAnalyticsLogger, activity: Activity) {
        analyticsLogger.logEvent("IHS_enroll_account_exists_quit")
        activity.finish()
    }

    /**
     * The result code and intent data are only logged; the view model is notified without them.
     */
    private fun handleBrowserResult(it: ActivityResult) {
        Log.i("Web", "${it.resultCode} == ${it.data}")
        viewModel.onBrowserResult()
    }

    /**
     * The pending request is recorded before launching so the view model knows which page was
     * opened when the result arrives.
     */
    private fun openBrowser(where: BrowserEvent) {
        viewModel.setPendingWebRequest(where)
        // When WebHelper reports AuResult.Failure, the launcher callback will not follow, so the
        // view model is told about the error directly.
        if (WebHelper.openWebpage(where, browserResultLauncher) is AuResult.Failure) {
            viewModel.onBrowserError()
        }
    }

    /**
     * Registered in a property initializer so that registration happens during construction,
     * before the activity reaches STARTED, which the Activity Result API requires.
     */
    private val browserResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleBrowserResult(result)
        }

    companion object {
        /**
         * Returned through setResult only on the SUCCESS path.
         */
        const val SIGNUP_ACTIVITY_DONE_RESULT_CODE = 1

        /**
         * Builds an explicit intent that carries no extras; callers add any options themselves.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, OrchestraEnrollmentActivity::class.java)
        }
    }
}
