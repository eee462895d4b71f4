/*
 * Draws the top of a remote group list inside a lazy list item: an instruction paragraph first,
 * then a large-icon row for remote group 1. Callers reach it through one shared instance, which
 * the matching item lambda uses.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * With the constructor private, sharedInstance is the only instance.
 */
class RemoteGroupListHeader private constructor() {
    companion object {
        val sharedInstance = RemoteGroupListHeader()
    }

    /**
     * Both composables are emitted in sequence within the one item.
     */
    @Composable
                fun LazyItemScope.Content() {
                    // Padding on every side keeps the text apart from the icon row below.
                    PelneTroParagraphMediumText(
                        text = stringResource(id = R.string.add_devices_to_group),
                        modifier = Modifier.padding(MainTheme.dimens.spacing16)
                    )
                    PelneTroLargeIconListItem(
                        title = stringResource(id = R.string.remote_group_1),
                        icon = Icons.DEVICE_WA_REMOTE_GROUP_1
                    )

                }
}
