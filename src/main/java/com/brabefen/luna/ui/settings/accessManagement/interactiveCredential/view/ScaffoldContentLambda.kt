/*
 * Wraps the interactive-credential registration screen in a Scaffold, with a top bar and a body
 * built by RegisterInteractiveCredentialContent. Invoking the object only calls renderScaffold, so
 * both paths render the same UI. The top-bar title falls back to a string resource from resData,
 * and the back and close icons appear only when their flags are set. The body gets the Scaffold's
 * inner padding and the same resData and view model, so the top bar and body share one resource
 * set.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.BaseResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * The top* flags and callbacks drive only the top bar and the body* ones only the content, so
 * showing a close icon in one does not affect the other.
 */
private class ScaffoldContentLambda(
    private val topBarTitle: String?,
    private val resData: BaseResData,
    private val showTopClose: Boolean,
    private val showTopBack: Boolean,
    private val onTopBack: () -> Unit,
    private val onTopClose: () -> Unit,
    private val bodyTitle: String?,
    private val bodyImageRes: Int?,
    private val bodyShowClose: Boolean,
    private val bodyText: String,
    private val bodyOnBack: () -> Unit,
    private val bodyShowButton: Boolean,
    private val bodyOnNext: () -> Unit,
    private val bodyOnCancel: () -> Unit,
    private val viewModel: RegisterInteractiveCredentialViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        renderScaffold()
    }

    @Composable
    fun renderScaffold() {
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = topBarTitle ?: stringResource(resData.titleMsg),
                    navigationIcon = if (showTopBack) Icons.ARROW_LEFT.resId else null,
                    onBack = onTopBack,
                    actionIcon = if (showTopClose) Icons.XMARK.resId else null,
                    onClose = onTopClose
                )
            },
            content = { padding ->
                RegisterInteractiveCredentialContent(
                    modifier = Modifier.padding(padding),
                    titleMessage = bodyTitle,
                    headerImage = bodyImageRes,
                    showClose = bodyShowClose,
                    paragraphText = bodyText,
                    onBack = bodyOnBack,
                    showButton = bodyShowButton,
                    onNext = bodyOnNext,
                    onCancel = bodyOnCancel,
                    viewModel = viewModel,
                    resData = resData
                )
            }
        )
    }
}
