/*
 * Picks one title and one optional subtitle from the several names callers use, then stacks them
 * in a padded column, with the subtitle only when one is found.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

/**
 * The header over a section of a list: its title and an optional line under it.
 */
@Composable
fun PelneTroSectionHeader(
    title: String = "",
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    // The other names callers give the title and the subtitle.
    text: String? = null, headerText: String? = null, header: String? = null,
    description: String? = null, subTitle: String? = null, subHeader: String? = null, bodyText: String? = null,
) {
    // The first non-null of text, headerText and header wins, then title; e.g. header = "A" with
    // title = "B" shows "A".
    val title = text ?: headerText ?: header ?: title
    // With every subtitle name null no second line is drawn; an empty string still draws one.
    val subtitle = subtitle ?: description ?: subTitle ?: subHeader ?: bodyText
    // The padding is 16 dp at the sides, 24 dp above and 8 dp below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing24,
                bottom = MainTheme.dimens.spacing8,
            )
    ) {
        PelneTroLabelMediumText(text = title, color = MainTheme.colors.contentSecondary)
        subtitle?.let {
            PelneTroParagraphSmallText(
                modifier = Modifier.padding(top = MainTheme.dimens.spacing4),
                text = it,
                color = MainTheme.colors.contentTertiary,
            )
        }
    }
}
