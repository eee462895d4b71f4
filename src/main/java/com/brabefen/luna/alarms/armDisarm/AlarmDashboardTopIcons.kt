/*
 * Draws the strip at the top of the alarm dashboard. When everything is fine and the user has full
 * access, it shows optional cellular and monitoring subscription icons on the left and a settings
 * cog on the right. In any other case it shows a plain bar in the same colour. A tap on a
 * subscription icon passes the matching feature entry to onSubscriptionsFeatureClick, and a tap on
 * the cog calls openSettings. No state is kept.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardTopIcons(
    viewState: AlarmDashboardViewState,
    openSettings: () -> Unit,
    onSubscriptionsFeatureClick: (SubscriptionFeature) -> Unit
) {
    // Both conditions must hold. Any alarm state, or any access level other than full, falls to
    // the thin empty bar, which hides the cog too.
    if (viewState.dashboardState == DashboardState.EverythingIsFine && viewState.accessState == AccessState.FULL_ACCESS) {
        // find returns the first Cellular entry or null. Later duplicates are ignored, and a
        // missing entry hides the icon.
        val cellular =
            viewState.subscriptionFeatures.find { it is SubscriptionFeature.Cellular }
        val monitoring =
            viewState.subscriptionFeatures.find { it is SubscriptionFeature.Monitoring }

        Row(
            modifier = Modifier
                .background(MainTheme.colors.backgroundDisabled)
                .padding(
                    start = MainTheme.dimens.spacing12,
                    end = MainTheme.dimens.spacing12,
                    top = MainTheme.dimens.spacing4,
                    bottom = MainTheme.dimens.spacing4
                )
                .fillMaxWidth(),

            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // NOT_SHOWN hides the icon. Any other status that is not ENABLED still shows the icon,
            // tinted as disabled and still clickable.
            if (cellular != null && cellular.status != SubscriptionFeature.Status.NOT_SHOWN) {
                PelneTroIcon(
                    modifier = Modifier
                        .size(MainTheme.dimens.spacing40)
                        .padding(MainTheme.dimens.spacing8)
                        .clickable { onSubscriptionsFeatureClick(cellular) },
                    icon = Icons.SIM_CARD,
                    tint = if (cellular.status == SubscriptionFeature.Status.ENABLED) MainTheme.colors.contentSecondary else MainTheme.colors.contentDisabled
                )
            }
            if (monitoring != null && monitoring.status != SubscriptionFeature.Status.NOT_SHOWN) {
                PelneTroIcon(
                    modifier = Modifier
                        .size(MainTheme.dimens.spacing40)
                        .padding(MainTheme.dimens.spacing8)
                        .clickable {
                            onSubscriptionsFeatureClick(monitoring)
                        },
                    drawableRes = R.drawable.ic_communication_device_outline_24,
                    tint = if (monitoring.status == SubscriptionFeature.Status.ENABLED) MainTheme.colors.contentSecondary else MainTheme.colors.contentDisabled
                )
            }
            // The weighted spacer takes all free width and pushes the cog to the right edge, so
            // the Center arrangement has no spare room left to act on.
            Spacer(modifier = Modifier.weight(1f))

            PelneTroIcon(
                modifier = Modifier
                    .size(MainTheme.dimens.spacing40)
                    .padding(MainTheme.dimens.spacing8)
                    .clickable { openSettings() },
                icon = Icons.COG,
                tint = MainTheme.colors.contentSecondary
            )
        }
    } else {
        // At spacing12 tall, this bar keeps the top strip's colour when the icons are hidden.
        Spacer(
            modifier = Modifier
                .background(MainTheme.colors.backgroundDisabled)
                .height(MainTheme.dimens.spacing12)
                .fillMaxWidth()
        )
    }
}
