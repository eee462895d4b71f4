/*
 * Renders a door-selection screen that lists locks grouped under section headers, lets the user
 * pick one online lock, and hands that lock to onContinue. The choice lives in one remembered
 * state value: rows mark it with a check icon, row taps replace it, and the bottom button reads it
 * for both its enabled flag and its action. Back navigation is delegated entirely to onBack from
 * the top bar.
 */
package com.brabefen.luna.orchestra.v1.request.screens

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ChooseDoor(
    onBack: () -> Unit,
    onContinue: (LockInfo) -> Unit,
    availableLocks: Map<String, List<LockInfo>>,
    info: LockInfo? = null
) {

    // Falls back to the first lock of the first group when nothing is preselected
    val selectedLock = remember { mutableStateOf(info ?: availableLocks.entries.firstOrNull()?.value?.firstOrNull()) }

    MainTheme {
        Surface {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        text = stringResource(R.string.select_door_title),
                        iconId = Icons.ARROW_LEFT.resId,
                        onClickBack = onBack,
                    )
                }, content = { paddingValues ->
                    Box(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only this column scrolls. The button dock below sits outside it in the
                        // same Box, so the dock stays fixed at the bottom.
                        Column(
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            PelneTroVerticalSpacer20()
                            PelneTroParagraphMediumText(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                text = stringResource(R.string.select_door_subtitle)
                            )
                            // Groups appear in the map's iteration order, and each key is shown
                            // verbatim as its section header.
                            availableLocks.forEach { entry ->
                                PelneTroSectionHeader(entry.key)

                                entry.value.forEach {
                                    // A missing bridgeInfo or a null isOnline both count as
                                    // offline, so such rows show the offline subtitle and cannot
                                    // be chosen.
                                    val isOnline = it.bridgeInfo?.isOnline == true
                                    // The comparison uses ==, so which row is checked depends on
                                    // LockInfo's equals.
                                    val isSelected = it == selectedLock.value
                                    PelneTroCompactItem(
                                        title = it.name,
                                        subtitle = if (!isOnline) stringResource(R.string.offline) else null,
                                        icon =  Icons.CHECK.takeIf { isSelected }?.resId,
                                        iconColor = MainTheme.colors.contentPrimary,
                                        onClick = {
                                            if (!isSelected && isOnline) {
                                                // Only an online, not-yet-selected lock is accepted.
                                                // Tapping the checked row does not clear it, so once
                                                // non-null the selection never returns to null.
                                                selectedLock.value = it
                                            }
                                        }
                                    )
                                }
                            }
                            PelneTroVerticalSpacer20()
                            PelneTroParagraphSmallText(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                text = stringResource(id = R.string.select_door_hint)
                            )
                        }
                        // Box draws later children over earlier ones, so the dock is laid on top
                        // of the scrolling column at the bottom edge.
                        PelneTroButtonDock(
                            modifier = Modifier.align(Alignment.BottomCenter)
                        ) {
                            // The button is enabled only while the current selection is online.
                            // The let call skips onContinue when nothing is selected, for example
                            // when every group is empty and no info was given.
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.select_door_btn_continue),
                                enabled = selectedLock.value?.bridgeInfo?.isOnline == true,
                                onClick = {
                                    selectedLock.value?.let(onContinue)
                                }
                            )
                        }
                    }
                }
            )
        }
    }
}
