/*
 * Draws the fingerprint registration screen in Compose, with a title and a step list pinned to the
 * top and a button dock pinned to the bottom. StepListBuilder builds the list from the shared
 * steps state. ButtonContent builds the dock from the close callback and the icon flag.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * Keeps MutableState handles rather than plain values, so the same state objects are passed on to
 * the helper builders instead of a copy of their current values.
 */
class AddFingerprintScreenContent(private val steps: MutableState<List<RegisterPandoraFingerprintViewModel.RegistrationStepContent>>,
                                  private val onClose: () -> Unit,
                                  private val showIcon: MutableState<Boolean>) {

    @Composable
    fun content(paddingValues: PaddingValues) {
        // The scaffold's padding is applied first, so the layout fills only the space left inside
        // it.
        val modifier = Modifier.padding(paddingValues).fillMaxSize()
        ConstraintLayout (
            modifier
        ) {
            // The header is tied only to the parent's top and the dock only to its bottom. No
            // constraint links the two, so the list's bottom padding is all that separates them.
            val (headerTitle, continueButton) = createRefs()

            Column(
                modifier = Modifier.constrainAs(headerTitle) { top.linkTo(parent.top) }
                    .padding(top = MainTheme.dimens.spacing16),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {

                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth()
                        .padding(
                            start = MainTheme.dimens.spacing16,
                            top = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            bottom = MainTheme.dimens.spacing24),
                    textRes = R.string.biometrics_registration_flow_title
                )
                // remember is keyed on the steps state object, not on its list. A new
                // StepListBuilder is made only when a different state object is passed, and list
                // edits alone never create one.
                LazyColumn(modifier = Modifier.padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16,
                        bottom = MainTheme.dimens.spacing48)
                    .fillMaxSize(),
                    content = remember(steps) { StepListBuilder(steps) }
                )
            }
            // Each composition of the dock builds a new ButtonContent and invokes it at once.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(continueButton) {
                    bottom.linkTo(parent.bottom)
                },
                content = { ButtonContent(onClose, showIcon)() }
            )
        }
    }
}
