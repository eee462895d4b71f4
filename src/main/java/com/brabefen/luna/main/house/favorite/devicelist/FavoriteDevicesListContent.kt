/*
 * Builds the three pieces the favourite-devices body takes: the lazy list content, the dock under
 * the list, and the dock's constraints. Both content builders only read the given
 * FavoriteDevicesUiState and report taps through callbacks. Ticking a box changes nothing here
 * until the caller passes a new state with an updated current selection.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstrainScope
import com.brabefen.luna.R
import com.brabefen.luna.main.house.favorite.model.FavoriteContent
import com.brabefen.luna.main.house.favorite.model.FavoriteSection
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem

/** The label, a tick for all devices, then each section header and its devices. */
internal fun LazyDeviceListContent(
    uiState: FavoriteDevicesUiState,
    onToggleAll: () -> Unit,
    onToggleDevice: (String) -> Unit,
): LazyListScope.() -> Unit = {
    item(content = FavoriteDevicesScreenSingletons.labelLambda)
    val devices = uiState.items.filterIsInstance<FavoriteContent>()
    if (devices.isNotEmpty()) {
        // The select-all row appears only when at least one device exists. It is ticked when every
        // device id is in the current selection: with devices a and b, {a} leaves it unticked and
        // {a, b, c} ticks it.
        item {
            PelneTroCheckboxItem(
                title = stringResource(R.string.favorite_devices_select_all),
                checkboxState = checkboxState(devices.all { uiState.currentSelectedDeviceIds.contains(it.deviceId) }),
                onClick = { onToggleAll() },
            )
        }
    }
    items(uiState.items) { item ->
        when (item) {
            is FavoriteSection -> PelneTroSectionHeader(title = stringResource(item.stringResId))
            is FavoriteContent -> PelneTroCheckboxItem(
                title = item.title,
                checkboxState = checkboxState(uiState.currentSelectedDeviceIds.contains(item.deviceId)),
                onClick = { onToggleDevice(item.deviceId) },
            )
        }
    }
}

/**
 * Only two states are produced, so a partial selection shows as unticked.
 */
private fun checkboxState(checked: Boolean) = if (checked) CheckboxState.CHECKED else CheckboxState.UNCHECKED

/** The dock under the list: a retry button while the devices could not be loaded, else empty. */
internal fun ButtonDockContent(
    uiState: FavoriteDevicesUiState,
    onRetry: () -> Unit,
): @Composable () -> Unit = {
    if (uiState.isError) {
        // Nothing is drawn while isError is false, which leaves the dock empty.
        PelneTroPrimaryButton(text = stringResource(R.string.common_retry), onClick = onRetry)
    }
}

/** The dock's constraints: across the bottom of the layout, under the list. */
internal object EmptyConstraintBlock : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        // The top is left unconstrained, so the dock keeps its content's height, rests on the
        // parent's bottom edge and spans its full width.
        with(scope) {
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
