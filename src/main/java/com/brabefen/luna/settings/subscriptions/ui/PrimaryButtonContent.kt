/*
 * Renders the checkout subscribe button, which is enabled only when both checkboxes are CHECKED. A
 * click with WECHATPAY chosen while the model reports WeChat is not installed sets the shared
 * boolean state to true. Every other click calls onClick.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class PrimaryButtonContent(
    private val checkboxState: CheckboxState,
    private val otherCheckboxState: CheckboxState,
    private val model: PaymentCheckoutScreenViewModel,
    private val type: PaymentType,
    private val onClick: () -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    fun renderButton() {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.payment_checkout_subscribe_button_text),
            isEnabled = checkboxState == CheckboxState.CHECKED && otherCheckboxState == CheckboxState.CHECKED,
            onClick = {
                onPrimaryClick(model, type, onClick, state)
            },
        )
    }

    /**
     * renderButton passes in its own constructor values, so the decision uses the same model,
     * type, callback and state.
     */
    private fun onPrimaryClick(
        model: PaymentCheckoutScreenViewModel,
        type: PaymentType,
        onClick: () -> Unit,
        state: MutableState<Boolean>,
    ) {
        // isWechatInstalled is evaluated first, so it runs on every click whatever the payment
        // type.
        if (!model.isWechatInstalled() && type === PaymentType.WECHATPAY) {
            // The click is not forwarded; only observers of this state react.
            state.value = true
        } else {
            onClick()
        }
    }

}
