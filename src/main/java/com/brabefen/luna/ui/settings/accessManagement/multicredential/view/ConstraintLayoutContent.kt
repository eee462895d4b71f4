/*
 * Builds the body of a constraint layout for choosing a credential: a title pinned to the top, the
 * credential list below it, an optional confirmation dialog and an optional progress spinner. On
 * each composition it first writes the shared trigger and source reference, then resets the layout
 * scope and creates fresh references, so references must always be created after the reset.
 * Constraint objects, list content and dialog actions are remembered and rebuilt only when their
 * keys change. After composing, a side effect built from the same scope, channel, id state and
 * direction state is run, and the measure policy also reads those two states.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.model.credential.CredentialType
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

@ExperimentalMaterialApi
internal class ConstraintLayoutContent(
    private val trigger: MutableState<Unit>,
    private val sourceRef: Ref<Any?>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<*>,
    private val idState: MutableState<*>,
    private val directionState: MutableState<*>,
    private val ready: Boolean,
    private val credentialType: CredentialType,
    private val credentials: List<Credential>,
    private val coroutineScope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
    private val onSelected: (Credential) -> Unit,
    private val intentInProgress: Boolean,
    private val selectedCredential: MutableState<Credential?>,
    private val showDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Written on every composition of this content, before any layout is declared, so anything
        // observing this state sees each new run.
        trigger.value = Unit

        // The source is set only while it is still Unknown, so a source recorded earlier is never
        // overwritten here.
        if (sourceRef.value == CompositionSource.Unknown) {
            sourceRef.value = CompositionSource.Content
        }
        val myScope = scope
        // Clears references and constraints left from the previous composition, so the createRefs
        // call below starts over and returns them in the same order each time.
        myScope.reset()
        val localHorizontalPadding = MainTheme.dimens.spacing16
        val localVerticalPadding = MainTheme.dimens.spacing28
        // titleRef anchors the title and listRef the list, which is constrained below titleRef.
        val (titleRef, listRef) = scope.createRefs()
        // ready selects the multiple or single header. The same number, 10, is passed both as a
        // format argument and to the name lookup.
        val title = stringResource(
            id = if (ready) R.string.credential_multiple_header else R.string.credential_single_header,
            10,
            credentialNameResource(credentialType, 10)
        )
        val localModifier = Modifier.padding(horizontal = localHorizontalPadding, vertical = 0.dp)
        // Keyed on the padding, so the same constraint object is reused until the theme spacing
        // changes.
        val titleConstraints = remember(localVerticalPadding) {
            TopToParentTopConstraint(localVerticalPadding)
        }
        val innerMod = with(scope) {
            localModifier.constrainAs(
                titleRef,
                titleConstraints
            )
        }
        PelneTroParagraphMediumText(
            innerMod,
            title
        )
        // Rebuilt when titleRef changes, so the list always stays tied to the reference created in
        // this pass.
        val listConstraints = remember(titleRef, localHorizontalPadding) {
            BelowReferenceConstraint(titleRef, localHorizontalPadding)
        }
        val listModifier = with(scope) {
            Modifier.constrainAs(
                listRef,
                listConstraints
            )
        }
        // selectedCredential is not a key because the same MutableState is passed in every time,
        // and readers see its value change without the content being rebuilt.
        val listContent = remember(credentials, credentialType, ready, coroutineScope, sheetState) {
            CredentialListContent(
                credentials = credentials,
                type = credentialType,
                isMulti = ready,
                coroutineScope = coroutineScope,
                sheetState = sheetState,
                selectedCredential = selectedCredential
            )
        }
        LazyColumn(
            modifier = listModifier,
            content = listContent
        )
        // The dialog is composed only while showDialog is true, and it leaves the composition as
        // soon as the flag turns false.
        if (showDialog.value) {
            val dialogTitle = stringResource(
                id = R.string.you_have_selected,
                credentialNameResource(credentialType)
            )
            val dialogMessage = stringResource(
                id = R.string.you_have_selected_message,
                credentialNameResource(credentialType),
                credentialNameResource(credentialType)
            )
            val dismissText = stringResource(id = R.string.common_cancel)
            val confirmText = stringResource(id = R.string.yes_continue)
            // Remembered without keys, so it keeps the showDialog instance it was first given for
            // as long as the dialog stays in the composition.
            val dialogAction = remember { HideSheetAction(showDialog) }
            val confirmAction = remember(onSelected) {
                ConfirmSelectionAction(
                    selectedCredential,
                    onSelected,
                    showDialog
                )
            }
            PelneTroAlertDialog(
                title = dialogTitle,
                message = dialogMessage,
                dismissText = dismissText,
                confirmText = confirmText,
                dismissAction = dialogAction,
                confirmAction = confirmAction
            )
        }
        // Composed after the list and the dialog, so the spinner is drawn above them while
        // intentInProgress is true.
        if (intentInProgress) {
            val progressText = stringResource(id = R.string.prompt_continue_in_your_wallet)
            PelneTroProgressSpinnerModal(progressText)
        }
        // SideEffect runs this object after every successful composition. The same instance is
        // reused until the scope or the channel changes.
        val sideEffect = remember(myScope, channel) {
            ConstraintLayoutSideEffect(
                scope = myScope,
                idState = idState,
                directionState = directionState,
                channel = channel
            )
        }
        SideEffect(sideEffect)
    }
}
