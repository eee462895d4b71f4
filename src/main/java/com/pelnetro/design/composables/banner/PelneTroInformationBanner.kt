/*
 * Draws an information card as one rounded, padded row: an info mark, a text column and an
 * optional close mark. The title and the message are each skipped when null, and message wins over
 * description when both are given. With neither cta nor onClose the card takes no taps.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.BaseIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * An information card within a screen: an info mark, the title and the message (callers also call it
 * description). A tap on the card runs [cta] when given; the close mark shows when [onClose] is given.
 */
@Composable
fun PelneTroInformationBanner(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    description: String? = null,
    cta: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    // Background and clickable both come before padding, so the fill and the tap area cover the
    // spacing16 inset too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MainTheme.colors.backgroundSecondary, RoundedCornerShape(MainTheme.dimens.spacing8))
            .then(if (cta != null) Modifier.clickable(onClick = cta) else Modifier)
            .padding(MainTheme.dimens.spacing16),
        verticalAlignment = Alignment.Top,
    ) {
        BaseIcon(modifier = Modifier.size(MainTheme.dimens.spacing24), icon = Icons.INFO_CIRCLE, tint = MainTheme.colors.contentAccent)
        // The weight gives the text whatever width the two icons leave, so long text wraps rather
        // than pushing the close mark out.
        Column(modifier = Modifier.weight(1f).padding(horizontal = MainTheme.dimens.spacing12)) {
            title?.let { PelneTroLabelMediumText(text = it) }
            (message ?: description)?.let { PelneTroParagraphSmallText(text = it, color = MainTheme.colors.contentSecondary) }
        }
        // Without onClose this slot stays empty and the text column reaches the end padding.
        onClose?.let {
            BaseIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing24).clickable(onClick = it),
                icon = Icons.XMARK,
                tint = MainTheme.colors.contentPrimary,
            )
        }
    }
}
