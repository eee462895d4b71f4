/*
 * Renders the failure headline as centred paragraph text for one lazy-list item, tying it to the
 * given reference through WaOtaFailedTopConstraint so the surrounding ConstraintLayout links its
 * top to the parent.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

internal class WaOtaFailedItemContent(
    private val scope: ConstraintLayoutScope,
    private val reference: ConstrainedLayoutReference
) {
    @Composable
    fun itemContent(item: LazyItemScope) {
        // constrainAs is only available inside a ConstraintLayoutScope, so the stored scope must
        // be the receiver here even though the call runs within a lazy item.
        with(scope) {
            // Padding comes before constrainAs, so the constrained bounds include the spacing,
            // which is larger below (spacing40) than above (spacing28) to separate the headline
            // from the rows that follow.
            val modifier = Modifier.padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing28,
                end = MainTheme.dimens.spacing16,
                bottom = MainTheme.dimens.spacing40,
            ).constrainAs(reference, WaOtaFailedTopConstraint)
            PelneTroParagraphMediumText(
                modifier = modifier,
                text = stringResource(id = R.string.waota_failed_headline),
                textAlign = TextAlign.Center
            )
        }
    }
}
