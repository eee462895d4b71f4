/*
 * Shows the access request list screen. The activity inflates a view binding, puts a Compose tree
 * inside it and passes its view model's enrollment state to AccessRequestContent. Every reload
 * goes through refreshAccessList, which asks the view model to load and logs the outcome. Reloads
 * are started by the lifecycle-bound notification receiver, by pull-to-refresh, by the error retry
 * and by returning from a detail screen. The top-level functions group a flat list into Pending,
 * Active and Past sections with groupByStatus. They draw each non-empty section as a header with
 * keyed rows and log each row tap before opening its detail.
 */
package com.brabefen.luna.orchestra.v1.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.analytics.LunaAnalyticsLogger
import com.brabefen.luna.databinding.ActivityIhsAccessRequestListBinding
import com.brabefen.luna.orchestra.components.ErrorStrings
import com.brabefen.luna.orchestra.components.EventListItem
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.calculatedDescriptionText
import com.brabefen.luna.orchestra.util.model.impl.expiryDateTimeText
import com.brabefen.luna.orchestra.util.model.impl.statusText
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentActivity
import com.brabefen.luna.orchestra.v1.request.AccessRequestDetailActivity
import com.brabefen.luna.orchestra.v1.request.screens.getIconForStatus
import com.brabefen.luna.system.notifications.handler.v3.orihs.OrihsNotificationBroadcastReceiver
import com.brabefen.luna.ui.main.AbstractNavigationActivity
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sections.AccessSection

class AccessRequestListActivity : AbstractNavigationActivity() {

    /**
     * Assigned in onCreate before setContentView, and read only there.
     */
    private lateinit var binding: ActivityIhsAccessRequestListBinding

    /**
     * Created in registerNotificationReceiver and added as a lifecycle observer, so it receives
     * this activity's lifecycle events.
     */
    private lateinit var orchestraBroadcastReceiver: OrihsNotificationBroadcastReceiver

    /**
     * Created lazily on first access through the factory, which gets the IO dispatcher and the
     * application, and kept across configuration changes by the viewModels delegate.
     */
    internal val viewModel by viewModels<AccessRequestListViewModel> {
        AccessRequestListViewModel.Factory(Dispatchers.IO, application)
    }

    companion object {
        /**
         * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity to the top
         * of the task instead of stacking a second copy.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, AccessRequestListActivity::class.java).also {
                it.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
        }

        /**
         * These codes let onActivityResult tell a return from the detail screen apart from a
         * return from enrollment.
         */
        const val REQUEST_CODE_DETAILS = 1
        const val REQUEST_CODE_ENROLL = 2

        /**
         * Kept in the companion so the top-level logAnalyticsEvent can log without an activity
         * instance; all instances share this one logger.
         */
        internal val analyticsLogger = LunaAnalyticsLogger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every creation, including recreation after a configuration change, so each
        // instance gets its own receiver.
        registerNotificationReceiver()

        binding = ActivityIhsAccessRequestListBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // The coroutine scope is tied to the composition, so refreshes launched from the UI are
        // cancelled when the content leaves; collectAsState recomposes whenever enrollment state
        // changes.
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
        // The callback ignores both of its arguments. It cannot suspend, so it launches the
        // refresh in lifecycleScope, which cancels the refresh when the activity is destroyed.
        orchestraBroadcastReceiver = OrihsNotificationBroadcastReceiver(this) { _, _ ->
            lifecycleScope.launch {
                refreshAccessList()
            }
            true
        }
        lifecycle.addObserver(orchestraBroadcastReceiver)
    }

    fun startEnrollment() {
        // The result comes back in onActivityResult under REQUEST_CODE_ENROLL.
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
        // The result only chooses which analytics event to log; the screen reads the list from the
        // view model's accessListState, not from this return value.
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
        // onActivityResult cannot suspend, so the work runs in lifecycleScope; request codes other
        // than the two handled here are ignored.
        lifecycleScope.launch {
            when (requestCode) {
                REQUEST_CODE_DETAILS -> {
                    // Runs for every result code, so the list is reloaded even when the detail
                    // screen was just backed out of.
                    refreshAccessList()
                }
                REQUEST_CODE_ENROLL -> when (resultCode) {
                    // Only RESULT_FIRST_USER counts as a completed enrollment. Rechecking updates
                    // enrolledState, which lets AccessRequestContent move on to the list. Any
                    // other code, such as RESULT_CANCELED after a back press, closes this screen.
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

    /**
     * Retry calls the given callback and quit closes the activity; the first and third strings are
     * shared with EnrollError, and only the second differs.
     */
    @Composable
    fun LoadError(onRetry: () -> Unit) {
        IHSErrorScreen(
            onPrimaryButton = { onRetry() },
            onQuitButton = { finish() },
            errorStrings = ErrorStrings(
                stringResource(2132084924),
                stringResource(2132085128),
                stringResource(2132083035)
            )
        )
    }

    @Composable
    fun EnrollError(onRetry: () -> Unit) {
        IHSErrorScreen(
            onPrimaryButton = { onRetry() },
            onQuitButton = { finish() },
            errorStrings = ErrorStrings(
                stringResource(2132084924),
                stringResource(2132085137),
                stringResource(2132083035)
            )
        )
    }
}

/**
 * args defaults to null, so callers can log a bare event name.
 */
fun logAnalyticsEvent(event: String, args: Map<String, String>? = null) {
    AccessRequestListActivity.analyticsLogger.logEvent(event, args)
}

/**
 * The headers are resolved here because the LazyColumn builder lambda is not composable and cannot
 * call stringResource.
 */
@Composable
fun AccessRequestList(
        modifier: Modifier = Modifier,
        accessRequests: Map<AccessSection, List<AccessRequest>>,
        onItemPress: (String) -> Unit
) {
    val pendingSectionHeader = stringResource(id = R.string.request_access_pending)
    val postedAccessSectionHeader = stringResource(id = R.string.request_access_posted_access)
    val pastAccessSectionHeader = stringResource(id = R.string.request_access_past_access)

    LazyColumn(modifier = modifier.fillMaxSize()) {
        addSections(
                accessRequests,
                pendingSectionHeader,
                onItemPress,
                postedAccessSectionHeader,
                pastAccessSectionHeader
        )
    }
}

/**
 * Sections are added in a fixed order, Pending, Active and then Past, whatever the order of the
 * map; a missing key yields null, and addItemSection skips it.
 */
private fun LazyListScope.addSections(
        accessRequests: Map<AccessSection, List<AccessRequest>>,
        pendingSectionHeader: String,
        onItemPress: (String) -> Unit,
        postedAccessSectionHeader: String,
        pastAccessSectionHeader: String
) {
    addItemSection(
            this,
            AccessSection.Pending,
            accessRequests[AccessSection.Pending],
            pendingSectionHeader,
            onItemPress
    )

    addItemSection(
            this,
            AccessSection.Active,
            accessRequests[AccessSection.Active],
            postedAccessSectionHeader,
            onItemPress
    )
    addItemSection(
            this,
            AccessSection.Past,
            accessRequests[AccessSection.Past],
            pastAccessSectionHeader,
            onItemPress
    )
}

/**
 * Pending requests show their expiry time and every other status shows its status text; the label
 * and logo are null when serviceProvider is null.
 */
@Composable
private fun Item(accessRequest: AccessRequest, onItemPress: (String) -> Unit) {
    val context = LocalContext.current
    val eventDescription = accessRequest.calculatedDescriptionText(context)
    val statusText =
            if (accessRequest.status.statusType == AccessRequestStatus.StatusType.PENDING) {
                accessRequest.expiryDateTimeText(context)
            } else {
                accessRequest.statusText(context)
            }
    val providerLabel = accessRequest.serviceProvider?.providerLabel
    val logoUrl = accessRequest.serviceProvider?.providerBranding?.logoUrl

    // Rows are clamped between 96 and 160 dp tall, so long descriptions cannot grow a row past 160
    // dp.
    EventListItem(
            modifier =
                    Modifier.fillMaxWidth()
                            .heightIn(min = 96.dp, max = 160.dp)
                            .clickable { handleItemPress(accessRequest, onItemPress) },
            logoUrl = logoUrl,
            providerLabel = providerLabel,
            providerEventDescription = eventDescription.toString(),
            eventTime = statusText?.toString(),
            eventExtraIcon = getIconForStatus(accessRequest)
    )
}

/**
 * The status argument is sent only when statusString is non-null; otherwise the event is logged
 * with null args before the accessId is passed on.
 */
private fun handleItemPress(accessRequest: AccessRequest, onItemPress: (String) -> Unit) {
    logAnalyticsEvent(
            "IHS_list_item_pressed",
            accessRequest.status.statusString?.let { mapOf("status" to it) }
    )
    onItemPress(accessRequest.accessId)
}

/**
 * A null or empty list adds nothing, not even the header. The header is keyed by the section and
 * each row by its accessId. Lazy list keys must be unique across the whole column, so an accessId
 * may appear only once across all sections.
 */
private fun addItemSection(
        lazyListScope: LazyListScope,
        sectionType: AccessSection,
        accessRequests: List<AccessRequest>?,
        sectionHeader: String,
        onItemPress: (String) -> Unit
) {
    if (!accessRequests.isNullOrEmpty()) {
        lazyListScope.item(key = sectionType) { PelneTroSectionHeader(sectionHeader) }
        lazyListScope.items(
                count = accessRequests.size,
                key = { index -> accessRequests[index].accessId }
        ) {
            val accessRequest = accessRequests[it]
            Item(accessRequest, onItemPress)
        }
    }
}

/**
 * For example, [a PENDING, b GRANTED, c with any other status] becomes {Pending: [a], Active: [b],
 * Past: [c]}. groupBy keeps input order inside each group, and a status with no items gets no key
 * at all.
 */
fun groupByStatus(items: List<AccessRequest>): Map<AccessSection, List<AccessRequest>> =
        items.groupBy {
            when (it.status.statusType) {
                AccessRequestStatus.StatusType.PENDING -> AccessSection.Pending
                AccessRequestStatus.StatusType.GRANTED -> AccessSection.Active
                else -> AccessSection.Past
            }
        }
