/*
 * Shows a full-width progress spinner below a fixed vertical spacer, meant to be placed as an item
 * inside a lazy list.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer48

@Composable
fun LazyItemScope.LoadingSpinnerContent() {
    // Adds space above the spinner so it does not sit against the preceding list content.
    PelneTroVerticalSpacer48()
    PelneTroProgressSpinner(Modifier.fillMaxWidth(), "")
}
