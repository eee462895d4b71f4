package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Exposes the shared select-devices heading as a lazy list item lambda; run supplies the instance
 * as receiver.
 */
internal val selectDevicesTitleItem: @Composable() LazyItemScope.() -> Unit = { SelectDevicesTitle.sharedInstance.run { Content() } }
