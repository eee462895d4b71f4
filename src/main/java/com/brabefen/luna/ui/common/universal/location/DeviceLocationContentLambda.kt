/*
 * Builds the body of a location-picking screen from the padding it is given: a centered progress
 * spinner while loading, otherwise a location list stacked above a two-button dock. All state and
 * callbacks are fixed at construction, and the composable invoke operator lets callers call the
 * instance like a function. Taps on a list item go out through onLocationSelected, but the
 * highlighted item is always the location passed in, so a new selection shows only once the caller
 * supplies a new instance.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.dimens

internal class DeviceLocationContentLambda(
    private val isLoading: Boolean,
    private val locations: List<UniversalDeviceLocation>,
    private val location: UniversalDeviceLocation,
    private val onLocationSelected: (UniversalDeviceLocation) -> Unit,
    private val primaryText: String,
    private val primaryEnabled: Boolean,
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The loading branch replaces the whole content, so the list and buttons are not composed
        // at all while isLoading is true.
        if (isLoading) {
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProgressSpinnerModalDefaultText()
            }
        } else {
            // Modifier order matters: the incoming padding is applied first, then the remaining
            // area is filled, then an extra top spacing is added inside it.
            ConstraintLayout(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(top = dimens().spacing28)
            ) {
                // Two references are enough, because the list constrains itself to the dock and
                // the dock constrains itself to the parent.
                val (locationRef, buttonsRef) = createRefs()

                // The list gets no top constraint, only a bottom one tied to the dock.
                locationList(
                    modifier = Modifier
                        .fillMaxWidth()
                        .constrainAs(locationRef) {
                            // The list ends where the button dock begins
                            bottom.linkTo(buttonsRef.top)
                        },
                    items = locations,
                    selectedItem = location,
                    onItemClick = onLocationSelected
                )

                // Both buttons are rebuilt on every composition from the captured text, enabled
                // flag and click callbacks.
                PelneTroDoubleButtonDock(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .constrainAs(buttonsRef) {
                            // Pinning the dock to the parent bottom gives the list its anchor;
                            // without it the list's bottom link would have no fixed position.
                            bottom.linkTo(parent.bottom)
                        },
                    primaryButton = {
                        PrimaryButtonContent(
                            text = primaryText,
                            enabled = primaryEnabled,
                            onClick = onPrimaryClick
                        ).renderPrimaryButton()
                    },
                    secondaryButton = {
                        SecondaryButtonContent(
                            onClick = onSecondaryClick
                        ).renderSecondaryButton()
                    }
                )
            }
        }
    }
}
