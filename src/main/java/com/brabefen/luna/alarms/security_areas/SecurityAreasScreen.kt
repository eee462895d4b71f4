/*
 * Draws the security-areas screen from caller-supplied data and sends every user action back
 * through callbacks. A Scaffold holds a top bar with back navigation, a bottom dock with create
 * and learn-more buttons, and a column with intro text and one row per area. A banner is drawn
 * over the Scaffold inside a Box. The only local state is a remembered flag, seeded from isFlagged
 * and updated when the banner is dismissed.
 */
package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun SecurityAreasScreen(
    securityAreas: List<SecurityArea>,
    isFlagged: Boolean,
    canCreateArea: Boolean,
    isActive: Boolean,
    bannerColor: Int,
    onCreateSecurityAreaClicked: () -> Unit,
    onLearnMoreClicked: () -> Unit,
    onSecurityAreaClicked: (SecurityArea) -> Unit,
    onDismissBanner: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // remember has no keys, so the flag takes isFlagged only on first composition; later changes
    // to isFlagged do not reset it across recompositions.
    var isBannerFlagged by remember {
        mutableStateOf(isFlagged)
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Box stacks its children in order, so the banner declared after the Scaffold is drawn
            // on top of it.
            Box {
                // The content lambda receives the space taken by the top and bottom bars and
                // applies it as padding, so the column is not hidden behind them.
                Scaffold(topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.security_areas),
                        icon = Icons.ARROW_LEFT.resId,
                        onNavClick = onNavigateBack
                    )
                }, bottomBar = {
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            PelneTroPrimaryButton(
                                enabled = securityAreas.size < 4 && canCreateArea,
                                text = stringResource(id = R.string.create_a_security_area),
                                onClick = onCreateSecurityAreaClicked
                            )
                        },
                        secondaryButton = {
                            PelneTroTertiaryButton(
                                text = stringResource(id = R.string.learn_more),
                                onClick = onLearnMoreClicked
                            )
                        }
                    )
                }) { paddingValues ->
                    Column(
                        Modifier
                            .padding(paddingValues)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PelneTroParagraphMediumText(
                            text = stringResource(id = R.string.secure_your_home_by_creating_a_security_area),
                            modifier = Modifier
                                .padding(MainTheme.dimens.spacing16)
                        )
                        // The extra hint shows only when there is exactly one area; zero areas or
                        // two or more show no hint.
                        if (securityAreas.size == 1) {
                            PelneTroParagraphMediumText(
                                text = stringResource(id = R.string.adding_another_security_area),
                                modifier = Modifier
                                    .padding(MainTheme.dimens.spacing16)
                            )
                        }
                        // Emits one row per area in list order; each row's click passes that same
                        // area object to onSecurityAreaClicked.
                        securityAreas.forEach {
                            PelneTroListItem(title = it.name,
                                subtitle = it.hubFirmwareAreaId.areaName,
                                onClick = {
                                    onSecurityAreaClicked(it)
                                })
                        }
                    }
                }
                // The text depends only on isActive: true shows the usually-disarmed string and
                // false shows the always-armed string. The Int colour is turned into a Compose
                // Color, which reads it as packed ARGB.
                PelneTroPositiveBanner(text = if (isActive) stringResource(id = R.string.usually_disarmed) else stringResource(
                    id = R.string.always_armed
                ),
                    bannerColor = Color(bannerColor),
                    onDismiss = {
                        isBannerFlagged = it
                        onDismissBanner()
                    }
                )
            }
        }
    }
}
