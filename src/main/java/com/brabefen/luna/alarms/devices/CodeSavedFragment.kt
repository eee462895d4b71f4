/*
 * Shows a screen with a product image at the top, a message under it and a two-button dock at the
 * bottom, inside the app theme. The continue and instructions buttons only forward clicks to the
 * caller's callbacks, so navigation lives with the caller. An empty BackHandler at the end
 * swallows system back, so the buttons are the only way forward.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * Holds no state of its own; the image URL goes to ProductImage unchanged.
 */
@Composable
fun CodeSavedScreen(
    onContinue: () -> Unit,
    onInstructions: () -> Unit,
    productImageUrl: String
) {
    MainTheme {
        Surface {
            // The top bar is empty; the Scaffold's padding values are applied before fillMaxSize,
            // so the layout fills only the area inside the scaffold.
            Scaffold(
                topBar = {}
            ) { paddingValues ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize()
                ) {
                    // Three references, one per child below, each bound through constrainAs.
                    val (productImage, message, buttons) = createRefs()

                    ProductImage(
                        modifier = Modifier.constrainAs(productImage) {
                            // Only the top edge is pinned; no horizontal constraint is set for the
                            // image.
                            top.linkTo(parent.top)
                        },
                        productImageUrl = productImageUrl
                    )

                    // The top padding of 20 and side padding of 16 sit inside the constrained box,
                    // so the text starts 20 below the image's bottom edge.
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = MainTheme.dimens.spacing20)
                            .padding(horizontal = MainTheme.dimens.spacing16)
                            .constrainAs(message) {
                                top.linkTo(productImage.bottom)
                            },
                        text = stringResource(R.string.label_pairing_your_device_alarm_desc_saved)
                    )

                    PelneTroDoubleButtonDock(
                        modifier = Modifier
                            .constrainAs(buttons) {
                                // The dock hangs from the parent's bottom while image and message
                                // hang from the top; no constraint links the message to the dock.
                                bottom.linkTo(parent.bottom)
                            },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.label_continue),
                                onClick = onContinue
                            )
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(
                                text = stringResource(id = R.string.update_wifi_fragment_Instructions_button),
                                onClick = onInstructions
                            )
                        }
                    )
                }
            }
        }

        // Disable system back
        BackHandler {}
    }
}

/**
 * Preview with no-op callbacks, so the buttons do nothing when tapped.
 */
@Composable
@Preview
fun CodeSavedScreenPreview() {
    CodeSavedScreen(
        onContinue = {

        },
        onInstructions = {

        },
        productImageUrl = ""
    )
}
