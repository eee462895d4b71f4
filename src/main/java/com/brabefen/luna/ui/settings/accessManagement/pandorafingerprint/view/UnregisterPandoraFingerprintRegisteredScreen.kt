/*
 * Draws the screen for removing a registered fingerprint: a top bar with a back arrow, a centred
 * fingerprint icon with one line of text, and a single remove button docked at the bottom. The
 * screen holds no state of its own. Its only effects are the two lambdas it receives, which it
 * passes straight to the back arrow and the button.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Both callbacks default to no-ops, so the screen can be shown without any wiring. firstAction
 * runs on the top bar's back tap, and secondAction runs on the remove button.
 */
@Composable
fun UnregisterPandoraFingerprintRegisteredScreen(
    firstAction: () -> Unit = {},
    secondAction: () -> Unit = {}
) {
    MainTheme {
        Surface {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.luna_pandora_fingerprint_unregister_title),
                        endIcon = Icons.ARROW_LEFT.resId,
                        onBackClick = firstAction
                    )
                }
            ) { paddingValues ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize()
                ) {
                    // These two references let the content column pin to the top and the button
                    // dock pin to the bottom of the same layout. The space between them is left
                    // empty.
                    val (column, buttonDock) = createRefs()
                    Column(
                        modifier = Modifier
                            .constrainAs(column) {
                                // Linking both start and end to the parent centres the column
                                // horizontally. The spacing80 top padding below then pushes it
                                // down, away from the top bar.
                                top.linkTo(parent.top)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            }
                            .padding(top = MainTheme.dimens.spacing80),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        PelneTroIcon(
                            modifier = Modifier
                                .size(MainTheme.dimens.spacing64),
                            resIcon = Icons.FINGERPRINT
                        )
                        PelneTroVerticalSpacer32()
                        PelneTroParagraphMediumText(
                            textRes = R.string.luna_pandora_fingerprint_unregister_title
                        )
                    }

                    PelneTroButtonDock(
                        modifier = Modifier.constrainAs(buttonDock) {
                            // The dock is anchored to the bottom edge, so the remove button stays
                            // at the foot of the screen whatever the screen height.
                            bottom.linkTo(parent.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                        }
                    ) {
                        // Tapping this button only invokes secondAction. Any actual unregistering
                        // is left to the caller.
                        PelneTroTertiaryButton(
                            buttonText = stringResource(id = R.string.luna_pandora_fingerprint_unregister_remove),
                            onClick = secondAction
                        )
                    }
                }
            }
        }
    }
}
