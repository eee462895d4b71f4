/*
 * Shows a rounded card saying no region matched and the selected issuer is not supported, with an
 * info icon above the text and a secondary "try again" button at the bottom. It holds no state of
 * its own, so the only action it offers is handing the button tap to the caller's onTryAgain,
 * where any retry logic has to live.
 */
package com.brabefen.luna.onboard.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun NoRegionFoundView (
    onTryAgain: () -> Unit
) {
    // Clip comes before background so the fill is painted inside the rounded corners; the top
    // padding comes after background, so the colored card also covers that top gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MainTheme.dimens.spacing16))
            .background(MainTheme.colors.backgroundPrimary)
            .padding(top = MainTheme.dimens.spacing40),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Because padding follows size, it sits inside the fixed box, so the glyph gets spacing64
        // minus twice spacing8 on each side rather than the full size.
        PelneTroIcon(
            icon = Icons.INFO_CIRCLE,
            tint = MainTheme.colors.contentSecondary,
            modifier = Modifier
                .size(MainTheme.dimens.spacing64)
                .padding(MainTheme.dimens.spacing8)
        )
        PelneTroLabelLargeText(
            text = stringResource(R.string.sm_no_region_matches_found_text),
            color = MainTheme.colors.contentSecondary,
            modifier = Modifier
                .padding(top = MainTheme.dimens.spacing28)
        )
        // Centering keeps wrapped lines of the longer explanation lined up under the centered
        // title.
        PelneTroParagraphMediumText(
            text = stringResource(R.string.sm_selected_issuer_not_supported_text),
            color = Color.Gray,
            modifier = Modifier.padding(MainTheme.dimens.spacing16),
            textAlign = TextAlign.Center
        )
        // Padding follows fillMaxWidth, so the button is inset by spacing40 on every side within
        // the full column width rather than spanning it edge to edge.
        PelneTroSecondaryButton(
            text = stringResource(R.string.sm_try_again_text),
            modifier = Modifier
                .fillMaxWidth()
                .padding(MainTheme.dimens.spacing40),
            onClick = onTryAgain
        )
        // Takes whatever height is left below the button within the column's bounds, so the
        // content stays at the top.
        Spacer(modifier = Modifier.fillMaxHeight())
    }
}
