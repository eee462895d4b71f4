/*
 * Composable body of a constraint layout that puts a lazy device list above a docked connect
 * button and reports the resulting constraints back to its host. Each call resets the scope and
 * creates fresh refs, so constraints are rebuilt from scratch on every composition. After
 * composition succeeds, a SideEffect snapshots the scope's container. The first snapshot seeds
 * both constraint-set states directly, and every later one is sent through the channel for a
 * consumer to apply. The connect button is enabled only while a device is selected.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import androidx.navigation.NavController
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.windowactuators.model.BannerState
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the constraint layout: the device list above a docked connect button.
 */
internal class WiFiLockListConstraintContent(
    private val layoutChanged: MutableState<Unit?>,
    private val compositionSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val constraintChannel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val selectedDeviceIdState: MutableState<String?>,
    private val viewModel: LockConnectToRemoteDeviceViewModel,
    private val devicesState: MutableState<List<WiFiLockDevice>>,
    private val listState: MutableState<LazyListState>,
    private val navController: NavController,
    private val bannerState: MutableState<BannerState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        layoutChanged.value = Unit
        // Only an Unknown source is upgraded, so a source that was set earlier is kept as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs and constraints left over from the previous composition, so the ones created
        // below do not pile up on top of old ones.
        constraintScope.reset()
        val (listRef, dockRef) = constraintScope.createRefs()
        val spacing20 = MainTheme.dimens.spacing20
        // The item lambda is remembered with the two state holders as keys, so it is rebuilt only
        // when different holders are passed in. Changes to the list or the selection reach the
        // lambda through the states it reads.
        LazyColumn(
            modifier = with(constraintScope) {
                Modifier.fillMaxWidth().constrainAs(listRef) {
                    top.linkTo(parent.top, margin = spacing20)
                    bottom.linkTo(dockRef.top, margin = spacing20)
                    // With fillToConstraints the list spans from one spacing20 below the parent
                    // top to one spacing20 above the dock. A long list then scrolls inside that
                    // span and does not run under the button.
                    height = Dimension.fillToConstraints
                }
            },
            content = remember(selectedDeviceIdState, viewModel)
            { DeviceListItems(devicesState, selectedDeviceIdState, viewModel, listState) }
        )
        PelneTroButtonDock(
            modifier = with(constraintScope) {
                Modifier.constrainAs(dockRef)
                { bottom.linkTo(parent.bottom) }
            }
        ) {
            val connectButtonTitle = stringResource(id = R.string.luna_connect)
            // A null id means no device is selected, which keeps the button disabled.
            val connectEnabled = getSelectedDeviceId(selectedDeviceIdState) != null
            // The failure flag and the banner are reset before navigating, so the connecting
            // screen opens without the previous failure or banner state.
            val onClickConnect = {
                viewModel.resetConnectBleDeviceFailed()
                setBannerState(bannerState, BannerState.NO_BANNER)
                navController.navigate("CONNECTING_AND_SUCCESS")
            }
            PelneTroPrimaryButton(
                text = connectButtonTitle,
                enabled = connectEnabled,
                onClick = onClickConnect
            )
        }
        // Stores the first constraint set, later ones are sent through the channel
        SideEffect {
            // Cloning keeps the stored set unchanged when the next composition resets and refills
            // the scope's container.
            val rawSet = RawConstraintSet(constraintScope.containerObject.clone())
            // If either state is still null, this counts as the first set, and both states get the
            // same instance.
            if (constraintSetState.value == null || lastConstraintSetState.value == null) {
                constraintSetState.value = rawSet
                lastConstraintSetState.value = constraintSetState.value
            } else {
                // trySend does not suspend. Its result is ignored, so a set that the channel
                // cannot accept is dropped silently.
                constraintChannel.trySend(rawSet)
            }
        }
    }
}
