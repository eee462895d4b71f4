/*
 * Builds the credential list screen's banner scaffold from one object that holds every input as a
 * constructor value. Its composable method sends the banner's positive and negative choices to two
 * callbacks. It gives the credential type to the top bar and the optional button dock, and fills
 * the content slot with an AccessCredentialListBody built from the same fields and rendered with
 * the scaffold's padding. Selection and delete-confirmation arrive as MutableState, so changes the
 * body makes are seen by whoever created them.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroButtonDock
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a val fixed at construction, so the screen reflects new inputs only through a
 * newly built instance.
 */
internal class BannerScaffoldContent(
    private val bannerState: BannerState,
    private val onPositiveClick: () -> Unit,
    private val onNegativeClick: () -> Unit,
    private val credentialType: CredentialType,
    private val onBackClick: () -> Unit,
    private val showButtonDock: Boolean,
    private val credentials: List<CredentialResponse>?,
    private val isPrimaryEnabled: Boolean,
    private val onPrimaryClick: () -> Unit,
    private val isDeleteEnabled: Boolean,
    private val isRenameEnabled: Boolean,
    private val onCreateClick: () -> Unit,
    private val hasCredentials: Boolean,
    private val isLocked: Boolean,
    private val isAdmin: Boolean,
    private val onRefresh: () -> Unit,
    private val onSelectionDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
    private val onCredentialSelected: (CredentialResponse) -> Unit,
    private val isSheetVisible: Boolean,
    private val selectedCredential: MutableState<CredentialResponse?>,
    private val isDeleteConfirmVisible: MutableState<Boolean>
) {
    /**
     * Must run inside composition; it emits a single PelneTroBannerScaffold and keeps no state
     * except the remembered banner handler.
     */
    @Composable
    fun renderBannerScaffold() {
        // showBanner is always true here, so whether a banner appears is left entirely to
        // bannerState.
        PelneTroBannerScaffold(
            bannerState = bannerState,
            showBanner = true,
            onBannerTypeSelected = remember(onPositiveClick, onNegativeClick) {
                { bannerType: BannerType ->
                    when (bannerType) {
                        // The handler is remembered on both callbacks, so it keeps its identity
                        // across recompositions and is rebuilt only when either changes; any other
                        // banner type does nothing.
                        BannerType.POSITIVE_BANNER -> onPositiveClick()
                        BannerType.NEGATIVE_BANNER -> onNegativeClick()
                        else -> {}
                    }
                }
            },
            topAppBar = {
                AccessCredentialListTopBar(
                    credentialType = credentialType,
                    onBack = onBackClick
                )
            },
            bottomAppBar = {
                if (showButtonDock && credentials != null) {
                    // The dock appears only when showButtonDock is set and credentials is
                    // non-null, so a null list hides the primary button even when the dock is
                    // requested.
                    PelneTroButtonDock { 
                        // The button's enabled state and click come straight from the constructor;
                        // nothing here checks hasCredentials or isLocked.
                        AccessCredentialListPrimaryButton(
                            credentialType = credentialType,
                            isPrimaryEnabled = isPrimaryEnabled,
                            onPrimaryClick = onPrimaryClick
                        )
                    }
                }
            },
            content = { paddingValues ->
                val bodyContent = AccessCredentialListBody(
                    credentials = credentials,
                    isDeleteEnabled = isDeleteEnabled,
                    isRenameEnabled = isRenameEnabled,
                    credentialType = credentialType,
                    onCreateClick = onCreateClick,
                    hasCredentials = hasCredentials,
                    isLocked = isLocked,
                    isAdmin = isAdmin,
                    onRefresh = onRefresh,
                    onSelectionDismiss = onSelectionDismiss,
                    showButtonDock = showButtonDock,
                    scope = scope,
                    sheetState = sheetState,
                    onCredentialSelected = onCredentialSelected,
                    isSheetVisible = isSheetVisible,
                    selectedCredential = selectedCredential,
                    isDeleteConfirmVisible = isDeleteConfirmVisible
                )
                bodyContent.renderContent(paddingValues)
            }
        )
    }
}
