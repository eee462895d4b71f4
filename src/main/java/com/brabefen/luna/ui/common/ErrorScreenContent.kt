/*
 * Builds a full-screen error layout in Compose: an error icon and message column sits above a
 * bottom button dock inside a ConstraintLayout. Every value comes from the constructor, so
 * composeContent only reads fields and holds no state of its own. The three has-button flags
 * choose the dock variant, along with the labels and click handlers it shows. The flags are tested
 * in a fixed order and the first match wins. The column is bounded between the parent's top and
 * the dock's top, so the dock's height decides how much room the message gets.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.button.PelneTroTripleButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A label and click pair is read only when the flags pick a branch that shows that button, so
 * values for hidden buttons are never used.
 */
class ErrorScreenContent(
    private val hasPrimaryButton: Boolean,
    private val hasSecondaryButton: Boolean,
    private val hasAlternateButton: Boolean,
    private val primaryLabel: String,
    private val primaryClick: () -> Unit,
    private val secondaryLabel: String,
    private val secondaryClick: () -> Unit,
    private val alternateLabel: String,
    private val alternateClick: () -> Unit,
    private val annotatedMessage: AnnotatedString?,
    private val message: String,
    private val textAlign: TextAlign
) {

    /**
     * paddingValues is applied before fillMaxSize, so the layout fills the space left inside that
     * padding.
     */
    @Composable
    fun composeContent(paddingValues: PaddingValues) {

        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
        ) {
            // Both references are created up front because the column links to the dock's top
            // before the dock is declared further down.
            val (error, dock) = createRefs()

            Column(modifier = Modifier.constrainAs(error) {
                top.linkTo(parent.top)
                // Bounding the column above the dock keeps the message from being laid out under
                // the buttons.
                bottom.linkTo(dock.top)
            }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                PelneTroIcon(
                    modifier = Modifier
                        .height(ErrorIconHeight)
                        .size(size = MainTheme.dimens.spacing64),
                    icon = Icons.EXCLAMATION_CIRCLE,
                    tint = MainTheme.colors.error
                )

                // A non-null annotatedMessage wins over message for the visible text, while
                // message stays the accessibility description in both branches.
                if (annotatedMessage != null) {
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .semantics {
                                // The description is always the plain message, even when the
                                // styled annotated text is what appears on screen.
                                contentDescription = message
                            }
                            .padding(
                                horizontal = MainTheme.dimens.spacing16
                            ),
                        text = annotatedMessage,
                        textAlign = textAlign,
                    )
                } else {
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .semantics {
                                contentDescription = message
                            }
                            .padding(
                                horizontal = MainTheme.dimens.spacing16
                            ),
                        text = message,
                        textAlign = textAlign,
                    )
                }
            }



            // The same modifier goes to whichever dock is chosen, pinning its bottom to the parent
            // bottom through BottomToParentConstraint.
            val dockModifier = Modifier.constrainAs(dock, BottomToParentConstraint)

            // For example, primary=true, secondary=false, alternate=true fails the first two tests
            // and gets the primary-plus-tertiary dock. The secondary button appears only alongside
            // primary, since every branch that shows it also requires hasPrimaryButton.
            if (hasPrimaryButton && hasSecondaryButton && hasAlternateButton) {
                PelneTroTripleButtonDock(
                    modifier = dockModifier,
                    primaryButtonLabel = primaryLabel,
                    onPrimaryClicked = primaryClick,
                    secondaryButtonLabel = secondaryLabel,
                    onSecondaryClicked = secondaryClick,
                    alternateLabel = alternateLabel,
                    onAlternateClick = alternateClick
                )
            } else if (hasPrimaryButton && hasSecondaryButton) {
                PelneTroDoubleButtonDock(
                    dockModifier,
                    {
                        PelneTroPrimaryButton(
                            text = primaryLabel,
                            onClick = primaryClick
                        )
                    },
                    {
                        PelneTroSecondaryButton(
                            text = secondaryLabel,
                            onClick = secondaryClick
                        )
                    }
                )
            } else if (hasPrimaryButton && hasAlternateButton) {
                PelneTroDoubleButtonDock(
                    dockModifier,
                    {
                        PelneTroPrimaryButton(
                            text = primaryLabel,
                            onClick = primaryClick
                        )
                    },
                    {
                        // The alternate action is drawn as a tertiary button, both here and in the
                        // alternate-only dock below.
                        PelneTroTertiaryButton(
                            text = alternateLabel,
                            onClick = alternateClick
                        )
                    }
                )
            } else if (hasPrimaryButton) {
                PelneTroButtonDock(modifier = dockModifier) {
                    PelneTroPrimaryButton(
                        text = primaryLabel,
                        onClick = primaryClick
                    )
                }
            } else if (hasAlternateButton) {
                PelneTroButtonDock(modifier = dockModifier) {
                    PelneTroTertiaryButton(
                        text = alternateLabel,
                        onClick = alternateClick
                    )
                }
            } else {
                // With neither primary nor alternate set, an empty dock is still composed, so the
                // column's bottom link keeps its anchor.
                PelneTroButtonDock(modifier = dockModifier) {}
            }
        }
    }
}
