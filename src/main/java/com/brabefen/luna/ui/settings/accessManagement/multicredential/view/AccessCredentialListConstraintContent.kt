/*
 * Lays out a ConstraintLayout body with a title near the top and a lazy credential list
 * constrained below it, plus an optional confirmation dialog and a modal progress spinner. The
 * class is a callable taking a Composer and change flags, so an instance serves as the composable
 * content of the layout scope. selectedCredential is handed both to the list content and to the
 * dialog's confirm action, and showDialog is handed to both dialog actions. Each pass writes
 * returnFunction and resets the scope before building references, then compares the helpers hash
 * afterwards to decide whether to schedule sideEffect.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.model.credential.CredentialType
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope

class AccessCredentialListConstraintContent(
    private val returnFunction: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val sideEffect: () -> Unit,
    private val isMultiple: Boolean,
    private val credentialType: CredentialType,
    private val list: List<Credential>?,
    private val coroutineScope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
    private val onCredentialSelected: (List<String>) -> Unit,
    private val showSpinner: Boolean,
    private val selectedCredential: MutableState<List<String>>,
    private val showDialog: MutableState<Boolean>
) :
    (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Requests a new measurement of the constraint layout
        returnFunction.value = Unit
        // Captured before reset so the check at the end can tell whether this pass changed the
        // layout helpers.
        val helpersHashCode = scope.helpersHashCode
        // Clears the scope's earlier state so createRefs below builds this pass's references from
        // scratch.
        scope.reset()
        val dimens16 = MainTheme.dimens
        val spacing16 = dimens16.spacing16
        val dimens28 = MainTheme.dimens
        val spacing28 = dimens28.spacing28
        // Destructured into exactly two references, the title first and the list second.
        val refs = scope.createRefs()
        val titleRef = refs.component1()
        val listRef = refs.component2()
        // The title resource depends only on isMultiple.
        val titleResId = if (isMultiple) {
            2132084149
        } else {
            2132084148
        }
        val credentialName = credentialNameResource(credentialType, 10)
        val title = (stringResource(titleResId, 10, credentialName))
        val modifier = Modifier.padding(horizontal = spacing16)
        // Keyed on spacing28, so the constraint object is rebuilt only when that spacing changes.
        val titleConstraints = (
            remember(spacing28) {
                TopToParentTopConstraint(spacing28)
            })
        PelneTroParagraphMediumText(
            with(scope) { modifier.constrainAs(titleRef, titleConstraints) },
            title
        )
        val listConstraints = (
            remember(titleRef, spacing16) {
                BelowReferenceConstraint(titleRef, spacing16)
            })
        val listModifier = with(scope) { Modifier.constrainAs(listRef, listConstraints) }
        // selectedCredential is not a key, so a change to its value does not rebuild the list
        // content by itself.
        val listContent = remember(list, credentialType, isMultiple, coroutineScope, sheetState) {
            LazyListContent(
                list,
                credentialType,
                isMultiple,
                coroutineScope,
                sheetState,
                selectedCredential
            )
        }
        LazyColumn(listModifier, content = listContent)
        // The dialog is composed only while readFlag reports showDialog as set.
        if (readFlag(showDialog)) {
            val dialogTitle = stringResource(2132084140, credentialNameResource(credentialType))
            val text = stringResource(
                2132084141,
                credentialNameResource(credentialType),
                credentialNameResource(credentialType)
            )
            val confirmButtonText = stringResource(id = 2132082941)
            val dismissButtonText = stringResource(id = 2132082931)
            // Remembered with no keys, so the same action object holding showDialog is kept for
            // the life of this composition.
            val dismissAction = (remember { HideSheetAction(showDialog) })
            // Keyed on onCredentialSelected, so a new callback yields a new action that still uses
            // the same selection and dialog state.
            val confirmAction = remember(onCredentialSelected) {
                ConfirmSelectionAction(
                    selectedCredential,
                    onCredentialSelected,
                    showDialog
                )
            }
            PelneTroAlertDialog(
                title = dialogTitle,
                text = text,
                dismissButtonText = dismissButtonText,
                confirmButtonText = confirmButtonText,
                onDismiss = dismissAction,
                onConfirm = confirmAction
            )
        }
        // The spinner is composed after the list and dialog.
        if (showSpinner) {
            PelneTroProgressSpinnerModal(
                stringResource(2132085464)
            )
        }
        // Notifies the layout when its helpers changed during this composition
        if (scope.helpersHashCode != helpersHashCode) {
            // SideEffect runs only after this composition is applied, so sideEffect sees the new
            // helpers.
            SideEffect(sideEffect)
        }
    }
}
