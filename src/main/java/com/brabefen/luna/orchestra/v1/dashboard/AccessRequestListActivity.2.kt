package com.brabefen.luna.orchestra.v1.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brabefen.luna.orchestra.components.EventListItem
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.expiryDateTimeText
import com.brabefen.luna.orchestra.util.model.impl.statusText
import com.brabefen.luna.orchestra.util.model.impl.calculatedDescriptionText
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.v1.request.screens.getIconForStatus
import com.pelnetro.design.composables.PelneTroSectionHeader

import sections.AccessSection

fun logAnalyticsEvent(event: String, args: Map<String, String>? = null) {
    AccessRequestListActivity.analyticsLogger.logEvent(event, args)
}

@Composable
fun AccessRequestList(
        modifier: Modifier = Modifier,
        accessRequests: Map<AccessSection, List<AccessRequest>>,
        onItemPress: (String) -> Unit
) {
    // stringResource is composable and the LazyColumn content lambda is not, so the headers are
    // resolved here and passed down.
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

private fun LazyListScope.addSections(
        accessRequests: Map<AccessSection, List<AccessRequest>>,
        pendingSectionHeader: String,
        onItemPress: (String) -> Unit,
        postedAccessSectionHeader: String,
        pastAccessSectionHeader: String
) {
    // Sections always render Pending, Active, Past in this order, whatever order the map holds
    // them in.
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

@Composable
private fun Item(accessRequest: AccessRequest, onItemPress: (String) -> Unit) {
    val context = LocalContext.current
    val eventDescription = calculatedDescriptionText(accessRequest, context)
    // Pending requests show when they expire; all others show their status.
    val statusText =
            if (accessRequest.status.getStatusType() == AccessRequestStatus.StatusType.PENDING) {
                expiryDateTimeText(accessRequest, context)
            } else {
                statusText(accessRequest, context)
            }
    val providerLabel = accessRequest.serviceProvider?.providerLabel
    val logoUrl = accessRequest.serviceProvider?.getProviderBranding()?.logoUrl

    EventListItem(
            modifier =
                    Modifier.fillMaxWidth()
                            .heightIn(min = 96.dp, max = 160.dp)
                            .clickable { handleItemPress(accessRequest, onItemPress) },
            logoUrl = logoUrl,
            providerLabel = providerLabel,
            providerEventDescription = eventDescription.toString(),
            eventTime = statusText?.toString(),
            eventExtraIcon = accessRequest.getIconForStatus()
    )
}

private fun handleItemPress(accessRequest: AccessRequest, onItemPress: (String) -> Unit) {
    logAnalyticsEvent(
            "IHS_list_item_pressed",
            accessRequest.status.statusString?.let { mapOf("status" to it) }
    )
    onItemPress(accessRequest.accessId)
}

private fun addItemSection(
        lazyListScope: LazyListScope,
        sectionType: AccessSection,
        accessRequests: List<AccessRequest>?,
        sectionHeader: String,
        onItemPress: (String) -> Unit
) {
    // A missing or empty section emits nothing, not even its header, so groupByStatus need not
    // produce every section.
    if (!accessRequests.isNullOrEmpty()) {
        // Lazy list keys must be unique across the whole list, so a duplicate accessId, even one
        // spread over two sections, makes Compose throw. groupByStatus puts each request in
        // exactly one section, so duplicates come only from the input list.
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
 * Every status type other than PENDING or GRANTED falls into Past. groupBy keeps the input order
 * within each section, and sections with no items are absent from the map.
 */
fun groupByStatus(items: List<AccessRequest>): Map<AccessSection, List<AccessRequest>> =
        items.groupBy {
            when (it.status.getStatusType()) {
                AccessRequestStatus.StatusType.PENDING -> AccessSection.Pending
                AccessRequestStatus.StatusType.GRANTED -> AccessSection.Active
                else -> AccessSection.Past
            }
        }
