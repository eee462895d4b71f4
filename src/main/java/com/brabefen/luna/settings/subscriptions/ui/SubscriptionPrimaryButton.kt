package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionUiState
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * This composable represents a primary button for subscription selection.
 *
 * @property onSelect A callback that is triggered when a subscription is selected.
 * @property normal An object containing information about the selected subscription.
 */
internal class SubscriptionPrimaryButton(
    private val onSelect: (String, String) -> Unit,
    private val normal: VsDetailSubscriptionUiState.Normal,
) {

    /**
     * A missing config id or product code is passed as an empty string, so onSelect always
     * receives two non-null values: config id first, then product code.
     */
    @Composable
    operator fun invoke() = PelneTroPrimaryButton(
        text = stringResource(R.string.select_btn),
        onClick = {
            onSelect(
                normal.tradeInfo.subscriptionConfigId.orEmpty(),
                normal.tradeInfo.subscription?.productCode.orEmpty()
            )
        },
    )
}
