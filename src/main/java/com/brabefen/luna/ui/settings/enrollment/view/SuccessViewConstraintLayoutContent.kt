/*
 * Composes the success view's content inside a ConstraintLayout scope when the options view state
 * is OptionFetched. The content is a paragraph pinned to the top of the parent, the type list
 * anchored to that paragraph, and a padded column holding the save button. Each pass first writes
 * the marker and source states, then resets the scope, creates three references and attaches
 * constraints through constrainAs. After the composition is applied, a SideEffect hands the scope,
 * the two state holders and the channel to SuccessViewConstraintSetUpdate, which publishes the
 * gathered constraints.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brabefen.luna.ui.settings.enrollment.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentParagraph
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.OptionFetched
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel
import kotlin.reflect.KFunction

internal class SuccessViewConstraintLayoutContent(
    private val marker: MutableState<Unit>,
    private val source: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    public final val first: MutableState<RawConstraintSet?>,
    public final val second: MutableState<RawConstraintSet?>,
    private val viewState: EntryCodeManagementOptionsViewState,
    private val functionRef: KFunction<*>,
    private val onSave: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Writes the marker state at the start of every composition of this content, before the
        // constraints are rebuilt.
        marker.value = Unit
        // The source is switched to Content only while it is still Unknown, so any value set
        // earlier is kept.
        if (source.value == CompositionSource.Unknown) {
            source.value = CompositionSource.Content
        }
        // Clears what the scope gathered in the previous pass, so the references and constraints
        // below are collected afresh on each recomposition.
        scope.reset()
        with(scope) {
            // The three references are destructured in creation order: paragraph, type list and
            // save button column.
            val (enrollmentText, entryCodeManagementTypes, saveButton) = createRefs()
            Row(
                modifier = Modifier.constrainAs(enrollmentText, ParentEdgesConstraint),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val text = stringResource(2132085739)
                ModuleEnrollmentParagraph(Modifier.padding(horizontal = MainTheme.dimens.spacing16), text)
            }
            // The list's constraint object is built from the paragraph's reference and remembered,
            // so it is reused as long as that reference stays the same.
            val topToBottomAnchor = remember(enrollmentText) { ConstrainTopToBottomAnchor(enrollmentText) }
            // The cast to OptionFetched throws for any other state, so this content must only be
            // composed when options have been fetched.
            EntryCodeManagementTypeList(
                Modifier.constrainAs(entryCodeManagementTypes, topToBottomAnchor),
                (viewState as OptionFetched).entryCodeManagementTypes,
                functionRef,
            )
            Column(
                modifier = Modifier.padding(MainTheme.dimens.spacing48)
                    .constrainAs(saveButton, SaveButtonColumnConstraint),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The checked flag starts false, lives only within this column's composition and
                // survives recomposition; SaveButton receives it together with saveEnabled,
                // currentActive and onSave.
                val checkedState = remember { mutableStateOf(false) }
                SaveButton(
                    (viewState as OptionFetched).saveEnabled,
                    checkedState,
                    (viewState as OptionFetched).currentActive,
                    onSave,
                )
            }
        }
        // Publishes the constraints of this composition after it has been applied
        SideEffect(remember(scope, channel) { SuccessViewConstraintSetUpdate(scope, first, second, channel) })
    }
}
