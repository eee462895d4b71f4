/*
 * Lays out one row: a 32dp logo, a text column that takes the remaining width, and an optional
 * trailing icon. Null optional values are either shown as empty text or omitted.
 */
package com.brabefen.luna.orchestra.components

import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.theme.MainTheme

/**
 * One access request in the list: the provider's logo and name, what it asks for, and its time
 * (or status), with the status icon when there is one.
 */
@Composable
fun EventListItem(
    modifier: Modifier = Modifier,
    logoUrl: Uri?,
    providerLabel: String?,
    providerEventDescription: String,
    eventTime: String?,
    @DrawableRes eventExtraIcon: Int?
) {
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RoundImage(logoUrl, Modifier.size(32.dp))
        // weight(1f) gives the column all width left after the logo and icon, which keeps the icon
        // at the end.
        Column(modifier = Modifier.weight(1f)) {
            // A null label is shown as an empty header, not omitted.
            PelneTroHeaderSmallText(text = providerLabel.orEmpty())
            PelneTroParagraphMediumText(text = providerEventDescription)
            // Without a time the line is left out entirely.
            eventTime?.let { PelneTroParagraphSmallText(text = it) }
        }
        eventExtraIcon?.let {
            // contentDescription null makes the icon decorative, so accessibility services skip
            // it.
            Icon(painterResource(it), contentDescription = null, tint = MainTheme.colors.contentPrimary)
        }
    }
}
