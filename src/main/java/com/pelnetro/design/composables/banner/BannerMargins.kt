package com.pelnetro.design.composables.banner

import androidx.compose.ui.unit.dp

/** Inset of a banner's texts and icons from its edges. */
internal val edgeMargin = 16.dp

/** Gap between a banner's button and its bottom edge. */
internal val bottomMargin = 16.dp

/** Gap between a banner's label and the button under it. */
internal val topGap = 4.dp
