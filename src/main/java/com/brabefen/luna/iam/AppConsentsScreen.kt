/*
 * Keeps an editable copy of the server's consents in a state map, rebuilt whenever a new
 * consentState arrives, and draws one switch per consent the server sent. Save is enabled only
 * while nothing is saving and the edits differ from consentState; it passes the whole edited map
 * to onSave. Outcomes arrive through savedSuccessfully: true calls onBackPressed, and false raises
 * an error alert that OK or dismiss clears. While isSaving is true, a modal spinner covers the
 * screen.
 */
package com.brabefen.luna.iam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.Flow

/**
 * The user's marketing consents, one switch each, saved together; a save the server took closes
 * the screen, a refused one shows an error. The privacy notice is a link below them.
 */
@Composable
fun AppConsentsScreen(
    onBackPressed: () -> Unit,
    consentState: ApprovedConsentsResult,
    onSave: (Map<String, Boolean>) -> Unit,
    savedSuccessfully: Flow<Boolean>,
    statusBarColor: Color,
    isSaving: Boolean,
    privacyPolicy: () -> Unit,
) {
    // The switches start from what the server holds and follow each new answer.
    val edited = remember(consentState) { mutableStateMapOf<String, Boolean>().apply { putAll(consentState.consents) } }
    // Not keyed on consentState, so a failed save's alert stays up across new server answers until
    // the user clears it.
    var saveFailed by remember { mutableStateOf(false) }

    // Keyed on the flow instance, so collection restarts only if a different flow is passed. Each
    // emitted outcome is handled once.
    LaunchedEffect(savedSuccessfully) {
        savedSuccessfully.collect { saved -> if (saved) onBackPressed() else saveFailed = true }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            PelneTroTopBar(
                title = stringResource(R.string.iam_consents_title),
                navIcon = Icons.ARROW_LEFT.resId,
                containerColor = statusBarColor,
                onNavClick = onBackPressed
            )
            Column(modifier = Modifier.weight(1f).background(MainTheme.colors.backgroundPrimary)) {
                // Switches exist only for ids the server sent, and edits only change those keys.
                // The order follows the map's iteration order.
                consentState.consents.keys.forEach { id ->
                    PelneTroSwitchItem(
                        title = id,
                        checked = edited[id] ?: false,
                        onCheckedChange = { edited[id] = it }
                    )
                }
                PelneTroTertiaryButton(
                    text = stringResource(R.string.iam_privacy_notice),
                    onClick = privacyPolicy
                )
                // The spacer takes the weighted column's leftover height, so the privacy button
                // sits right after the switches and the save button stays at the bottom.
                Spacer(modifier = Modifier.weight(1f))
            }
            // Maps are compared by content. For example, server {a=true}: switching a off gives
            // {a=false}, which enables Save, and switching it back on disables Save again.
            PelneTroPrimaryButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(MainTheme.dimens.spacing16),
                text = stringResource(R.string.iam_save_consents),
                enabled = !isSaving && edited.toMap() != consentState.consents,
                onClick = { onSave(edited.toMap()) }
            )
        }
    }
    // The spinner is drawn after the Surface, so it sits on top of the form.
    if (isSaving) {
        PelneTroProgressSpinnerModal()
    }
    // Set only by a false outcome, and cleared only by the alert's own buttons.
    if (saveFailed) {
        PelneTroAlert(
            title = stringResource(R.string.Common_Error_Title),
            text = stringResource(R.string.Common_Error_Body),
            primaryText = stringResource(R.string.action_ok),
            onPrimaryClick = { saveFailed = false },
            onDismiss = { saveFailed = false }
        )
    }
}
