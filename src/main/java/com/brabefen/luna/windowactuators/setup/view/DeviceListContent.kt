/*
 * Fills a lazy column with one header row followed by one selectable row per device, in list
 * order. The header places itself in the enclosing ConstraintLayout through the given reference,
 * pinned to the parent top. Each device row picks its label and icon from the device type, shows
 * the quantity as its subtitle, and is marked selected when it equals the current selection.
 * Tapping a row hands that device to the selection callback, and every device row gets a null
 * content type.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroLargeIconRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

internal class DeviceListContent(
    private val devices: List<DeviceDisplayInfo>,
    private val constraintLayoutScope: ConstraintLayoutScope,
    private val reference: ConstrainedLayoutReference,
    private val info: DeviceDisplayInfo?,
    private val onSelected: (DeviceDisplayInfo) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * The header is added first, so device i sits at list position i + 1, while the items block
     * itself receives indices 0 until devices.size.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            item {
                HeaderItemContent(constraintLayoutScope, reference).invoke(this)
            }
            items(
                count = devices.size,
                contentType = ItemTypeGetter(NullItemTypeLambda, devices),
                itemContent = { index -> DeviceItemContent(devices, info, onSelected).invoke(this, index) }
            )
        }
    }

    class DeviceItemContent(
        private val devices: List<DeviceDisplayInfo>,
        private val info: DeviceDisplayInfo?,
        private val onSelected: (DeviceDisplayInfo) -> Unit
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            // The index comes from items(count = devices.size), so it stays within the list
            // bounds.
            val item = devices[index]
            // Only WINDOW_ACTUATOR_WA gets the window actuator label, and every other type falls
            // to the remote control label; the icon below follows the same split.
            val text = when (item.deviceType) {
                AAEDeviceType.WINDOW_ACTUATOR_WA -> stringResource(id = R.string.setup_step_4_window_actuators)
                else -> stringResource(id = R.string.setup_step_4_remote_controls)
            }

            val icon = when (item.deviceType) {
                AAEDeviceType.WINDOW_ACTUATOR_WA -> Icons.DEVICE_WA_CLOSED.resId
                else -> Icons.DEVICE_WA_REMOTE.resId
            }

            // Selection uses equals on DeviceDisplayInfo, so a null info leaves every row
            // unselected; a quantity of 3 shows the subtitle "3".
            PelneTroLargeIconRadioItem(text = text,
                icon = icon,
                selected = info == item,
                subtitle = item.quantity.toString(),
                onValueChanged = DeviceSelectCallback(onSelected, item))
        }
    }

    class DeviceSelectCallback(
        private val callback: (DeviceDisplayInfo) -> Unit,
        private val info: DeviceDisplayInfo
    ) : (Boolean) -> Unit {
        /**
         * The Boolean is ignored, so tapping an already selected row reports the same device again
         * and selection never toggles off from here.
         */
        override fun invoke(selected: Boolean) {
            callback(info)
        }
    }

    // Default content type: items carry no specific type
    object NullItemTypeLambda : (Any?) -> Nothing? {
        /**
         * Returns null for any argument; the Nothing? return type admits no other value.
         */
        override fun invoke(item: Any?): Nothing? {
            return null
        }
    }

    class HeaderItemContent(
        private val constraintLayoutScope: ConstraintLayoutScope,
        private val reference: ConstrainedLayoutReference
    ) {
        @Composable
        fun invoke(scope: LazyItemScope) {
            // constrainAs is only reachable inside the ConstraintLayoutScope, hence the with block
            // around the modifier chain.
            val modifier = with(constraintLayoutScope) {
                Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        bottom = MainTheme.dimens.spacing20
                    )
                    .constrainAs(reference, ConstrainTopToParentTop)
            }
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                PelneTroParagraphMediumText(text = stringResource(id = R.string.setup_step_4_list_title))
            }
        }

        object ConstrainTopToParentTop : (ConstrainScope) -> Unit {
            override fun invoke(constrain: ConstrainScope) {
                with(constrain) {
                    top.linkTo(parent.top)
                }
            }
        }
    }

    /**
     * Maps a list index to a value derived from the device at that index; an index outside the
     * list throws from the lookup.
     */
    class ItemValueGetter(
        private val getValue: (DeviceDisplayInfo) -> Any,
        private val devices: List<DeviceDisplayInfo>
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any {
            return getValue(devices[index])
        }
    }

    /**
     * Does the same index-to-device lookup as ItemValueGetter but allows a null result, which the
     * items call uses as the content type.
     */
    class ItemTypeGetter(
        private val getType: (DeviceDisplayInfo) -> Any?,
        private val devices: List<DeviceDisplayInfo>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            return getType(devices[index])
        }
    }
}
