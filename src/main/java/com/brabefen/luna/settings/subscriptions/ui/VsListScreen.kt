/*
 * Draws one day of cloud videos: a tappable day header, a divider, then either an empty view or a
 * lazy list whose rows come from a remembered CloudVideoItem. Whether the expiry alert shows is
 * local state that is recomputed whenever the events list changes. Its two buttons hide the alert
 * first and then hand off to the caller's onSubscribe or onClearExpired.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.model.subscription.CloudStorageEvent
import com.brabefen.luna.settings.subscriptions.vm.isExpired
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Sizes and a colour kept at internal visibility so other files of the module can share them.
 */
internal val HairlineThickness = 1.dp
internal val LabelWidth = 160.dp
internal val SheetPeekHeight = 90.dp
internal val SurfaceTintColor = androidx.compose.ui.graphics.Color(0x99000000)

/**
 * The videos of [selectedDate]: the day (a tap opens the day picker), then one row per video. When
 * some video's keeping time has run out, an alert offers to renew the subscription or to clear them.
 */
@Composable
fun VsListScreen(
    selectedDate: String,
    onOpenDatePicker: () -> Unit,
    events: List<CloudStorageEvent>,
    onPlayVideo: (String, Long) -> Unit,
    onSubscribe: () -> Unit,
    onClearExpired: () -> Unit,
) {
    // Read here during composition because CloudVideoItem is built inside remember, where
    // composition locals can't be read.
    val context = LocalContext.current
    // Keyed on events, so a dismissed alert stays hidden while an equal list is passed, and a new
    // list reruns the check. Example: one event with videoExpiredAt 1000 and now 2000 shows the
    // alert; events whose videoExpiredAt is 0 never do.
    var expiredAlert by remember(events) {
        // The clock is read once, when the state is computed, so a video that expires while the
        // screen stays open raises no alert until events change. For an empty list this is false.
        mutableStateOf(events.any { it.isExpired(System.currentTimeMillis()) })
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .padding(start = MainTheme.dimens.spacing20, top = MainTheme.dimens.spacing16)
                .clickable(onClick = onOpenDatePicker),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PelneTroLabelMediumText(modifier = Modifier.padding(end = MainTheme.dimens.spacing4), text = selectedDate)
            PelneTroIcon(icon = Icons.CHEVRON_DOWN)
        }
        Divider(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16, vertical = MainTheme.dimens.spacing8),
            color = MainTheme.colors.dialogPrimary
        )
        if (events.isEmpty()) {
            NoVideosScreen()
        } else {
            // Rebuilt when either the list or the onPlayVideo instance changes, so a caller that
            // passes a fresh lambda on each recomposition rebuilds it each time.
            val cloudVideoItem = remember(events, onPlayVideo) {
                CloudVideoItem(events, context, onPlayVideo)
            }
            LazyColumn(modifier = Modifier.padding(top = MainTheme.dimens.spacing8).fillMaxSize()) {
                // Rows are index-based with no keys. Each row invokes the remembered object with
                // the item scope and the index.
                items(events.size) { index -> cloudVideoItem(this, index) }
            }
        }
    }
    // Drawn as a sibling of the Column, over it. Clicking outside doesn't dismiss it, so one of
    // its two buttons must be chosen.
    if (expiredAlert) {
        // Each button clears expiredAlert before calling out, so the alert closes even if the list
        // stays the same. If the caller then supplies a list without expired videos, the rekeyed
        // check gives false.
        PelneTroAlert(
            title = stringResource(R.string.title_subscription_cloud_storage_has_expired),
            dismissOnClickOutside = false,
            primaryText = stringResource(R.string.button_alert_reactive_text),
            onPrimaryClick = {
                expiredAlert = false
                onSubscribe()
            },
            secondaryText = stringResource(R.string.button_cancel_text),
            onSecondaryClick = {
                expiredAlert = false
                onClearExpired()
            },
        )
    }
}
