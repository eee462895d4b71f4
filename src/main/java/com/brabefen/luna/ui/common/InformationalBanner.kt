package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.banner.PelneTroInformationBanner

/** The design information card, tapped to run [buttonClick]. */
@Composable
fun InformationalBanner(modifier: Modifier = Modifier, title: String, description: String, buttonClick: () -> Unit) =
    PelneTroInformationBanner(modifier = modifier, title = title, description = description, cta = buttonClick)
