/*
 * Draws the hint text above the hub list as a padded box inside a lazy list item. A constraint
 * ties the box's top to the ConstraintLayout parent. The caller supplies the ConstraintLayout
 * scope and reference, because constrainAs can only be reached inside that scope.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

class HubHintTextItem(private val scope: ConstraintLayoutScope, private val reference: ConstrainedLayoutReference) {

    /**
     * This is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item, as LazyColumnBuilder does through apply.
     */
    @Composable
    fun LazyItemScope.composeHint() {
        Box(
            modifier = with(scope) {
                Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        end = MainTheme.dimens.spacing16,
                        bottom = MainTheme.dimens.spacing20,
                    )
                    .constrainAs(reference, remember { TopToParentConstraint.instance })
            },
            contentAlignment = Alignment.TopStart,
        ) {
            PelneTroParagraphMediumText(text = stringResource(id = R.string.radbase_select_hub_list_hint))
        }
    }
}
