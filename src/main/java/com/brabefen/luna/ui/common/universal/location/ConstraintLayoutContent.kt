/*
 * Three composable bodies fill a ConstraintLayoutScope. Two of them place a titled name input near
 * the parent top and a single confirm button dock along the bottom; the third places a location
 * block with a two-button dock. Each one writes a Unit state, resets the scope, creates fresh refs
 * and attaches constraint blocks to its children. After composition, each hands the scope's
 * constraints to a side effect. The class passes shared RawConstraintSet states and a channel to
 * ConstraintSetSyncAction, and the third function passes its own to ConstraintSetSnapshotAction.
 * The second function runs a caller-supplied action only when the scope's helpers hash changed
 * during the pass.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.layout.Measurable
import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock

/**
 * This is a ConstraintLayout content lambda for the name input and confirm dock. Its MutableState
 * fields are shared with the caller. The content writes trigger on each pass. Primary and
 * secondary receive the first constraint snapshot, and channel receives later ones. The focus
 * handler writes focused, and the tap action reads it, so tap behaviour follows the field's real
 * focus.
 */
@Suppress("LongParameterList")
internal class ConstraintLayoutContent(
    private val trigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val primary: MutableState<RawConstraintSet?>,
    private val secondary: MutableState<RawConstraintSet?>,
    private val focusRequester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val maxLength: Int,
    private val name: String,
    private val onValueChange: (String) -> Unit,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hint: String,
    private val onClick: () -> Unit,
    private val focused: MutableState<Boolean>,
    private val onSubmit: () -> Unit
) : @Composable () -> Unit {
    /**
     * Each recomposition rebuilds every constraint from scratch and then snapshots the result, so
     * the order of these steps matters.
     */
    @Composable
    override fun invoke() {
        // Writing the trigger makes its readers recompose together with this content.
        trigger.value = Unit

        // The source is only upgraded from Unknown, so a value set elsewhere is never overwritten
        // here.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Reset clears constraints recorded by the previous pass, so the refs created below start
        // fresh instead of piling up on each recomposition.
        scope.reset()

        // The first ref positions the column and the second positions the button dock.
        val (avatar, sendButton) = scope.createRefs()
        // The column's top is pinned to the parent's top, and the padding sets it in from the
        // start, top and end only.
        Column(
            modifier = with(scope) {
                Modifier
                    .padding(
                        start = dimens().spacing16,
                        top = dimens().spacing28,
                        end = dimens().spacing16,
                        bottom = 0.dp
                    )
                    .constrainAs(avatar, ConstrainTopToParentTop)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(
                title = stringResource(id = R.string.name)
            )

            // The focus handler is remembered per callback, so it is rebuilt only when
            // onFocusChange changes. The tap action focuses the field on the first tap and calls
            // onClick only when the field is already focused.
            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .padding(top = dimens().spacing24)
                    .onFocusChanged(remember(onFocusChange) { FocusChangeHandler(onFocusChange, focused) }),
                value = name,
                onValueChange = onValueChange,
                enabled =  enabled,
                filters = mutableListOf(MaxLengthFilter(maxLength)),
                interactionSource = interactionSource,
                hint = hint,
                onClick = remember(onClick) { FocusOrClickAction(onClick, focusRequester, focused) }
            )

            // Keyed on Unit, this effect runs once when the column enters composition, so the
            // field takes focus on first display rather than on every recomposition.
            LaunchedEffect(key1 = Unit, block = remember { RequestFocusEffect(focusRequester) })
        }

        // The dock's bottom, start and end are pinned to the parent, which keeps it along the
        // bottom edge.
        PelneTroButtonDock(
            modifier = with(scope) {
                Modifier
                    .constrainAs(sendButton, ConstrainToParentEdges)
            }
            ) {
            // A new SubmitButtonContent is built each pass, so the button's enabled state follows
            // the latest name.
            SubmitButtonContent(name, onSubmit).submitButton()
        }

        // The action is remembered per scope and channel only, so the same instance keeps the
        // first primary and secondary states it was given.
        val constraintSetAction: () -> Unit = remember(scope, channel) {
            ConstraintSetSyncAction(scope, primary, secondary, channel)
        }

        // The side effect runs after this composition is applied, so the snapshot sees every
        // constraint recorded above.
        SideEffect(effect = constraintSetAction) // Invoked with every recomposition
    }
}

/**
 * This variant has the same layout with a different title and an input-done handler. Instead of
 * snapshotting constraints itself, it defers to sideEffectAction and runs it only when the scope's
 * helpers changed.
 */
@Composable
internal fun constraintLayoutContent(
    state: MutableState<Unit>,
    scope: ConstraintLayoutScope,
    sideEffectAction: () -> Unit,
    requester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    maxLength: Int,
    text: String,
    onValueChange: (String) -> Unit,
    isEnabled: Boolean,
    interactionSource: MutableInteractionSource,
    hint: String,
    onClick: () -> Unit,
    focusState: MutableState<Boolean>,
    submitAction: () -> Unit
) {
    state.value = Unit

    // The hash is read before reset so that the comparison at the end can tell whether this pass
    // produced different helpers.
    val helpersHash = scope.helpersHashCode
    scope.reset()

    val (columnRef, dockRef) = scope.createRefs()

    val spacing = dimens().spacing28

    val columnPadding = Modifier.padding(
        start = dimens().spacing16,
        top = spacing,
        end = dimens().spacing16,
        bottom = 0.dp
    )

    val columnModifier = scope.constrainAs(
        columnPadding,
        columnRef,
        ::ConstrainTopToParentTop
    )

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        PelneTroParagraphMediumText(text = stringResource(R.string.nameBottomSheetTitle))

        PelneTroNameInputWithHint(
            modifier = Modifier
                .focusRequester(requester)
                .padding(
                    top = dimens().spacing24
                )
                .onFocusChanged(
                    remember(onFocusChange) {
                        FocusChangeHandler(
                            onFocusChange,
                            focusState
                        )
                    }
                ),
            hint = hint,
            value = text,
            onValueChange = onValueChange,
            onInputDone = remember(onClick) {
                InputDoneHandler(
                    onClick,
                    requester,
                    focusState
                )
            },
            filters = mutableListOf(MaxLengthFilter(maxLength)),
            enabled = isEnabled,
            interactionSource = interactionSource,
        )

        // This requests focus once, when the column first enters composition.
        LaunchedEffect(Unit, remember { RequestFocusEffect(requester) })
    }

    PelneTroButtonDock(
        scope.constrainAs(
            Modifier,
            dockRef,
            ::ConstrainToParentEdges
        ),
        buttonContent = SubmitButtonContent(text, submitAction)
    )

    // The side effect is registered only when the hash moved. For example, if the hash is the same
    // before and after, no action is scheduled this pass.
    if (scope.helpersHashCode != helpersHash) {
        SideEffect(sideEffectAction)
    }
}

/**
 * This is the location variant: a full-width location block and a two-button dock, whose
 * constraints are passed to ConstraintSetSnapshotAction after composition.
 */
@Suppress("MagicNumber")
@Composable
internal fun constraintLayoutContent(
    recompose: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<RawConstraintSet>,
    state: MutableState<RawConstraintSet?>,
    lastState: MutableState<RawConstraintSet?>,
    measurables: List<Measurable>,
    location: UniversalDeviceLocation,
    onAction: (UniversalLocationAction) -> Unit,
    text: String,
    enabled: Boolean,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    recompose.value = Unit
    // As in the class above, the source is only upgraded from Unknown.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Reset clears the previous pass's constraints before the refs are recreated.
    scope.reset()

    with(scope) {
        // The first ref positions the location block and the second positions the button dock.
        val (locationDeviceBlockRef, buttonRef) = scope.createRefs()
        locationContent(
            modifier = Modifier
                .fillMaxWidth()
                .constrainAs(
                    ref = locationDeviceBlockRef,
                    constrainBlock = remember(buttonRef) {
                        ButtonTopConstraintBlock(buttonRef)
                    }
                ),
            measurables = measurables,
            location = location,
            onAction = onAction,
        )

        PelneTroDoubleButtonDock(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .constrainAs(
                    ref = buttonRef,
                    constrainBlock = ParentBottomConstraintBlock,
                ),
            primaryButtonContent = {
                PrimaryButtonContent(
                    text = text,
                    enabled = enabled,
                    onClick = onPrimaryClick,
                ).renderPrimaryButton()
            },
            secondaryButtonContent = {
                SecondaryButtonContent(onSecondaryClick).renderSecondaryButton()
            },
        )
    }

    // The snapshot action is remembered per scope and channel, and it runs after each composition.
    val copyConstraint = remember(scope, channel) {
        ConstraintSetSnapshotAction(scope, state, lastState, channel)
    }
    SideEffect(effect = copyConstraint)
}
