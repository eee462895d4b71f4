/*
 * Draws short white text labels on a rounded pill filled with the theme's overlay colour, in three
 * text sizes. Each size variant places its text composable inside the private BaseLabel, which
 * paints the background and centres the content. The caller's modifier goes to that outer box,
 * while the text gets its own fixed padding. The time-label overloads either pass a ready string
 * through or call the supplied resolver on a ZonedDateTime and show what it returns, so all date
 * formatting is left to the caller.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.white
import java.time.ZonedDateTime

@Composable
fun PelneTroTimeLabelLarge(
    modifier: Modifier = Modifier,
    label: String,
) {
    PelneTroLabelLarge(modifier = modifier, label = label)
}

@Composable
fun PelneTroTimeLabelSmall(
    modifier: Modifier = Modifier,
    label: String,
) {
    PelneTroLabelSmall(modifier = modifier, label = label)
}

@Composable
fun PelneTroTimeLabelExtraSmall(
    modifier: Modifier = Modifier,
    label: String,
) {
    PelneTroLabelExtraSmall(modifier = modifier, label = label)
}

@Composable
fun PelneTroLabelSmall(
    modifier: Modifier = Modifier,
    label: String,
) {
    BaseLabel(modifier) {
        // The padding sits on the text, not the box, so the pill extends spacing8 past the text on
        // each side horizontally and 2 dp vertically.
        PelneTroLabelSmallText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing8,
                vertical = 2.dp,
            ),
            text = label,
            color = white,
        )
    }
}

@Composable
fun PelneTroLabelLarge(
    modifier: Modifier = Modifier,
    label: String,
) {
    BaseLabel(modifier) {
        PelneTroLabelLargeText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing8,
                vertical = 2.dp,
            ),
            text = label,
            color = white,
        )
    }
}

@Composable
fun PelneTroLabelExtraSmall(
    modifier: Modifier,
    label: String,
) {
    BaseLabel(modifier) {
        PelneTroParagraphExtraSmallText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing8,
                vertical = 2.dp,
            ),
            text = label,
            color = white,
        )
    }
}

@Composable
private fun BaseLabel(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.background(
            MainTheme.colors.backgroundOverlay,
            shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun PelneTroTimeLabelLarge(
    modifier: Modifier = Modifier,
    date: ZonedDateTime,
    relativeTimeResolver: (date: ZonedDateTime) -> String,
    ) {
    // The resolver runs on every recomposition and nothing caches its result, so it should be
    // cheap and free of side effects.
    PelneTroLabelLarge(modifier = modifier, label = relativeTimeResolver(date))
}

@Composable
fun PelneTroTimeLabelSmall(
    modifier: Modifier = Modifier,
    date: ZonedDateTime,
    relativeTimeResolver: (date: ZonedDateTime) -> String,
) {
    PelneTroLabelSmall(modifier = modifier, label = relativeTimeResolver(date))
}

@Composable
fun PelneTroTimeLabelExtraSmall(
    modifier: Modifier = Modifier,
    date: ZonedDateTime,
    relativeTimeResolver: (date: ZonedDateTime) -> String,
) {
    PelneTroLabelExtraSmall(modifier = modifier, label = relativeTimeResolver(date))
}
