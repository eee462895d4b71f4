package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * An instance responsible for building the [RawConstraintSet] and setting the value in the provided states.
 * If both states already hold data, the new set is sent to the channel instead.
 * @property scope The [ConstraintLayoutScope]
 * @property firstState The first constraint set
 * @property secondState The second constraint set
 * @property setToAnimateTo A [Channel] of [RawConstraintSet]
 */
internal class ConstraintStateUpdater(
    private val scope: ConstraintLayoutScope,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val setToAnimateTo: Channel<RawConstraintSet>
) : () -> Unit {

    override fun invoke() {
        buildConstraintSetAndAnimate(scope, firstState, secondState, setToAnimateTo)
    }

    //region Constraint management
    private fun buildConstraintSetAndAnimate(
        scope: ConstraintLayoutScope,
        firstState: MutableState<RawConstraintSet?>,
        secondState: MutableState<RawConstraintSet?>,
        setToAnimateTo: Channel<RawConstraintSet>
    ) {
        // The container is cloned, so later changes in the scope do not alter a set that was
        // already stored or sent.
        val newConstraintSet =
            RawConstraintSet(scope.containerObject.clone())

        // Once both states hold a set, new sets go to the channel. trySend does not suspend, so a
        // set the channel cannot accept is not delivered.
        if (firstState.value != null && secondState.value != null) {
            setToAnimateTo.trySend(newConstraintSet)
        } else {
            // On the first build, both states get the same instance, so there is nothing to
            // animate between them.
            firstState.value = newConstraintSet
            secondState.value = firstState.value
        }
    }
    //endregion
}
