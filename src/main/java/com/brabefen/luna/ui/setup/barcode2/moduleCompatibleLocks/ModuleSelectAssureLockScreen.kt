/*
 * A Compose page that offers two kinds of lock for a module set up with a new lock. The primary
 * button calls onAssureLockClicked and the secondary calls onAssureLock2Clicked. The caller owns
 * every outcome: the top bar's close icon and the system Back both call onNavigateBack, so where
 * leaving goes is decided outside this page. Texts come from string resources and spacing from the
 * theme's dimens.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Which lock the module goes into, when it is set up with a new lock: the first kind of lock or its
 * second generation. Back and the close icon both leave the page.
 */
@Composable
fun ModuleSelectAssureLockScreen(
    onAssureLockClicked: () -> Unit,
    onNavigateBack: () -> Unit,
    controller: NavController,
    onAssureLock2Clicked: () -> Unit,
) {
    // MainTheme wraps the whole page so MainTheme.dimens and the design-system composables inside
    // read this theme's values.
    MainTheme {
        Surface(modifier = Modifier.fillMaxWidth()) {
            // Scaffold hands its content paddingValues, the space taken by the top bar. The
            // description applies them first and then its own 16 spacing, so its text starts below
            // the bar.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.add_new_lock_bdt),
                        navigationIcon = Icons.XMARK.resId,
                        onNavigationClick = onNavigateBack
                    )
                }
            ) { paddingValues ->
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(paddingValues).padding(MainTheme.dimens.spacing16),
                    text = stringResource(R.string.module_select_assure_lock_description)
                )
                // The layout fills the height so that linking the dock's bottom to parent.bottom
                // pins the two buttons to the page's foot, whatever the description's length.
                ConstraintLayout(modifier = Modifier.fillMaxHeight()) {
                    // The primary slot holds the first kind of lock and the secondary slot its
                    // second generation, matching the two callbacks.
                    PelneTroDoubleButtonDock(
                        modifier = Modifier.constrainAs(createRef()) { bottom.linkTo(parent.bottom) },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                label = stringResource(R.string.module_select_assure_lock),
                                onClick = onAssureLockClicked
                            )
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(
                                label = stringResource(R.string.module_select_assure_lock_2),
                                onClick = onAssureLock2Clicked
                            )
                        },
                    )
                }
                // Registered inside the page, so the system Back runs the same onNavigateBack as
                // the close icon while this page is shown.
                BackHandler {
                    onNavigateBack()
                }
            }
        }
    }
}
