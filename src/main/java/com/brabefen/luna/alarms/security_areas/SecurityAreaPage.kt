package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/** The frame the area pages share: the theme, a top bar titled [title] with a back arrow, and a column under it. */
@Composable
internal fun SecurityAreaPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(topBar = {
                PelneTroTopBar(title = title, navigationIcon = Icons.ARROW_LEFT.resId, onNavigationClick = onBack)
            }) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxSize(), content = content)
            }
        }
    }
}
