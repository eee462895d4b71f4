/*
 * Renders a full-screen single-choice list: a top bar with optional back and close icons, an info
 * paragraph, a scrollable column of radio rows built from DeviceItem values, and one primary
 * button docked at the bottom. Selection is not stored here. The caller passes selectedId and
 * receives a tapped row's id through onItemSelected, so the marked row changes only when the
 * caller recomposes with a new selectedId. A ConstraintLayout stacks the three parts vertically
 * and stretches the list over the height left between the text and the dock.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A null selectedId matches no row, so nothing is shown selected. The back, close and primary
 * callbacks default to no-ops, so a caller that shows an icon without passing a handler gets a tap
 * that does nothing.
 */
@Composable
fun SingleButtonRadioItemListScreen(
    title: String,
    infoMessage: String,
    items: List<DeviceItem>,
    selectedId: String?,
    onItemSelected: (String) -> Unit,
    showCloseIcon: Boolean = false,
    showBackIcon: Boolean = false,
    primaryButtonText: String,
    centerInfoMessage: Boolean = false,
    onBackClick: () -> Unit = {},
    onCloseClick: () -> Unit = {},
    onPrimaryButtonClick: () -> Unit = {}
) {
    MainTheme {
        Surface {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        navIcon = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
                        onNavClick = onBackClick,
                        trailingIcon = if (showCloseIcon) Icons.XMARK.resId else null,
                        onTrailingClick = onCloseClick
                    )
                }
            ) {
                // The Scaffold's inner padding is applied first, so the constrained content starts
                // below the top bar instead of underneath it.
                ConstraintLayout(
                    Modifier
                        .padding(it)
                        .fillMaxSize()
                ) {
                    // There is one reference for each of the three children, and each child is
                    // tied to its reference through constrainAs below.
                    val (infoText, itemList, primaryButtonRef) = createRefs()
                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing20 = MainTheme.dimens.spacing20
                    val spacing28 = MainTheme.dimens.spacing28

                    // For centered text only the horizontal padding is set, leaving the width to
                    // wrap its content. The start and end links then center it. Otherwise the text
                    // fills the width.
                    val infoModifier = if (centerInfoMessage) {
                        Modifier.padding(horizontal = spacing16)
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = spacing16)
                    }

                    PelneTroParagraphMediumText(
                        modifier = infoModifier.constrainAs(infoText) {
                            top.linkTo(parent.top, margin = spacing28)
                            // Centered text is pinned to both horizontal edges of the parent
                            if (centerInfoMessage) {
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            }
                        },
                        text = infoMessage,
                        textAlign = if (centerInfoMessage) {
                            TextAlign.Center
                        } else {
                            null
                        }
                    )

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .constrainAs(itemList) {
                                top.linkTo(infoText.bottom, margin = spacing20)
                                bottom.linkTo(primaryButtonRef.top)
                                // The list's height is fixed to the gap from 20 below the info
                                // text to the top of the dock. A long list scrolls inside that gap
                                // instead of pushing the button off-screen.
                                height = Dimension.fillToConstraints
                            }
                    ) {
                        // A row counts as selected when its id equals selectedId. If two items
                        // share an id, both appear selected and report the same id when tapped.
                        items.forEach { deviceItem ->
                            item {
                                PelneTroRadioItem(
                                    title = deviceItem.name,
                                    description = deviceItem.houseName,
                                    selected = deviceItem.id == selectedId,
                                    onClick = { onItemSelected(deviceItem.id) }
                                )
                            }
                        }
                    }

                    // The dock is constrained only to the parent's bottom, and the list's bottom
                    // edge is linked to the dock's top.
                    PelneTroButtonDock(
                        modifier = Modifier.constrainAs(primaryButtonRef) {
                            bottom.linkTo(parent.bottom)
                        },
                        primaryButtonContent = {
                            PelneTroPrimaryButton(
                                text = primaryButtonText,
                                onClick = onPrimaryButtonClick
                            )
                        }
                    )
                }
            }
        }
    }
}
