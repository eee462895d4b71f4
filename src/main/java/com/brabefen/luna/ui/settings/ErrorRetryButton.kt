/*
 * Returns a composable lambda drawing a primary button with the retry string; the text resolves
 * when the lambda runs, and clicks call onRetry.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

@Composable
fun ErrorRetryButton(onRetry: () -> Unit): @Composable () -> Unit {
    return {
        PelneTroPrimaryButton(
            text = stringResource(R.string.method_failed_retry),
            onClick = onRetry,
        )
    }
}
