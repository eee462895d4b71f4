/*
 * Shows a full-screen contact-us page. A Surface fills the window, and inside it a Scaffold shows
 * a top bar with the contact-us title and a left arrow whose tap calls onBackPressed.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

@Composable
fun SubscriptionContactUsScreen(
    onBackPressed: () -> Unit
) {
    // The Surface covers the whole window, including the system-bar areas that the Scaffold pads
    // away from.
    Surface(
        modifier = Modifier.fillMaxSize()
    ) {
        // Padding by the system-bar insets keeps the top bar clear of the status and navigation
        // bars.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.action_contact_us),
                    navigationIcon = Icons.ARROW_LEFT.resId,
                    onNavigationClick = onBackPressed,
                )
            }
        ) {

        }
    }
}
