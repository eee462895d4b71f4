/*
 * Draws the Wi-Fi setup list heading as a medium paragraph of the Wi-Fi header string.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.dimens

object WiFiSetupHeader {
    @Composable
    fun content(item: LazyItemScope) {
        // A single padding value applies to all four sides, and no fillMaxWidth is set, so the
        // text keeps its own width.
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(dimens().spacing16),
            text = stringResource(id = R.string.setup_wifi_header)
        )
    }
}
