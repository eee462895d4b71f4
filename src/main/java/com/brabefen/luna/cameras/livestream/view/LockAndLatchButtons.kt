/*
 * Builds the paired lock's row of controls over the video. The lock and door states go through the
 * animation finder to become the lock button's label. The unlatch button is added only on request.
 * Both buttons share the same 16% white fill and take their colours from contentColor.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.pelnetro.design.theme.Icons

/**
 * The paired lock's controls over the video: one button that locks or unlocks, labelled with the
 * lock's state, and, when [showUnlatchActionButton], one that unlatches the door.
 */
@Composable
internal fun LockAndLatchButtons(
    modifier: Modifier = Modifier,
    lockState: RemoteLockStatus?,
    showUnlatchActionButton: Boolean,
    onLockButtonClicked: () -> Unit,
    onUnlatchButtonClicked: () -> Unit,
    animationFinder: LockAndDoorStateAnimationFinder?,
    contentColor: Color,
) {
    // The finder's lookup needs an Android context, so it is read from the composition here.
    val context = LocalContext.current
    // The label is null when no finder is given. A missing status still passes a state pair, with
    // both lock and door states set to UNKNOWN.
    val label = animationFinder?.getStateString(
        lockState?.lockState ?: LockStatus.UNKNOWN,
        lockState?.doorState ?: DoorState.UNKNOWN,
        context
    )
    // SpaceEvenly centres a lone lock button and spreads two buttons out with equal gaps. Top
    // alignment lines up the tops of the buttons, since only the lock button has a label.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // The "lock" test tag is the same one LockStateButton uses.
        RoundColorButton(
            modifier = Modifier.testTag("lock"),
            label = label,
            icon = Icons.PADLOCK_CLOSED,
            backgroundColor = Color.White.copy(alpha = 0.16f),
            labelColor = contentColor,
            iconTint = contentColor,
            onClick = onLockButtonClicked
        )
        // The unlatch button has no label, only the arrow icon.
        if (showUnlatchActionButton) {
            RoundColorButton(
                modifier = Modifier.testTag("unlatch"),
                icon = Icons.ARROW_RIGHT,
                backgroundColor = Color.White.copy(alpha = 0.16f),
                iconTint = contentColor,
                onClick = onUnlatchButtonClicked
            )
        }
    }
}
