package com.brabefen.luna.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

/** A blank page, shown while a screen has nothing to show yet. */
@Composable
fun EmptyScreen() = Box(modifier = Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary))
