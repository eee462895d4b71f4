/*
 * Shows a dashboard's device issues as a list: a small header, then one row per issue of each
 * device. StatusDashboardIssueList walks the map and builds each row's title and optional subtitle
 * from the device's type. It passes the issue text as trailing content to CustomBaseListItem.
 * CustomBaseListItem lays out the title, the subtitle, the trailing slot and a divider under each
 * row.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.User
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.Title
import com.pelnetro.design.composables.listItem.LIST_ITEM_HORIZONTAL_PADDING
import com.pelnetro.design.composables.listItem.LIST_ITEM_VERTICAL_PADDING
import com.pelnetro.design.composables.listItem.ListItemHeaderType
import com.pelnetro.design.composables.listItem.ListItemSubTitle
import com.pelnetro.design.composables.listItem.TrailingTitles
import com.pelnetro.design.composables.listItem.getHeaderType
import com.pelnetro.design.composables.listItem.getSecondaryTitleColorBy
import com.pelnetro.design.theme.FontStyles
import com.pelnetro.design.theme.MainTheme

/**
 * A device whose issue list is empty adds no rows, and an empty map shows only the header.
 */
@Composable internal fun StatusDashboardIssueList(deviceIssues: Map<AAEDevice, List<StatusDashboardIssue>>) {
    PelneTroHeaderSmallText(
        modifier = Modifier.padding(MainTheme.dimens.spacing16),
        text = stringResource(AppResources.Labels.ROOT_ISSUES),
        color = MainTheme.colors.contentPrimary,
        textAlign = TextAlign.Start
    )
    // Rows follow the map's iteration order, and a device with several issues gets one row per
    // issue, each repeating the same device title and subtitle.
    deviceIssues.forEach { (device, issues) ->
        issues.forEach { issue ->
              val issueTitle = stringResource(issue.stringResourceId)
              CustomBaseListItem(
                  headerType = getHeaderType(null),
                  title = when {
                      // Alarm hubs and key fobs get fixed labels instead of their own names; any
                      // other device uses its name, or an empty title when the name is null.
                      device is AlarmHub -> stringResource(AppResources.Shortcuts.ALARM_HUB)
                      device is KeyFob -> stringResource(AppResources.DeviceLabels.KEY_FOB)
                      else -> device.name ?: ""
                  },
                  subtitle =  when {
                      device is AlarmHub -> null
                      // A key fob shows the full name of the user found by its userId, and there
                      // is no subtitle if that lookup yields null; other devices treat a blank
                      // location as no subtitle.
                      device is KeyFob -> User.getFromDB(device.userId)?.fullName()
                      else -> device.getLocationByDevice(device).takeIf { !it.isNullOrBlank() }
                  },
                  modifier = Modifier.background(MainTheme.colors.backgroundDisabled),
                  shouldAddDivider = true,
                  trailingContent = { trailerModifier ->
                      TrailingTitles(
                          trailerModifier,
                          issueTitle,
                          null,
                          getSecondaryTitleColorBy(true)
                      )
                  }
              )
        }
    }

}


@Composable
public fun CustomBaseListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    headerType: ListItemHeaderType,
    shouldAddDivider: Boolean = true,
    trailerModifier: Modifier = Modifier.padding(end = LIST_ITEM_HORIZONTAL_PADDING),
    trailingContent: @Composable (Modifier) -> Unit = {},
) {
    // Only items without a header get the leading horizontal inset
    val startPadding = when (headerType) {
        ListItemHeaderType.NONE -> LIST_ITEM_HORIZONTAL_PADDING
        else -> 0.dp
    }
    Row(
        modifier = modifier.background(MainTheme.colors.backgroundDisabled),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // The caller's modifier is applied both to the outer Row and to this Column, so any
        // padding or background in it takes effect at both levels.
        Column(modifier = modifier.padding(start = startPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // The weight makes the text column take whatever width the trailing content
                // leaves, so a long title wraps instead of pushing the trailing text out.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = LIST_ITEM_HORIZONTAL_PADDING)
                        .padding(vertical = LIST_ITEM_VERTICAL_PADDING),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Title(
                        text = title,
                        color = MainTheme.colors.contentPrimary,
                        textStyle = FontStyles.labelMedium
                    )
                    // With a null subtitle neither the subtitle nor its top spacing is emitted,
                    // and the row holds only the title.
                    subtitle?.let {
                        ListItemSubTitle(
                            modifier = Modifier.padding(top = MainTheme.dimens.spacing4),
                            text = it,
                            secondaryTitleColor = getSecondaryTitleColorBy(shouldAddDivider)
                        )
                    }
                }
                // The trailing slot receives trailerModifier, which by default adds end padding;
                // the issue list passes it straight to TrailingTitles.
                trailingContent(trailerModifier)
            }
            // The divider is drawn under every item, whatever shouldAddDivider is.
            Divider(color = MainTheme.colors.borderDivider)
        }
    }
}
