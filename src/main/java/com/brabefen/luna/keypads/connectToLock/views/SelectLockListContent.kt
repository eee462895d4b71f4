/*
 * Draws the lock-selection step as a full-screen ConstraintLayout holding one PreviewDialog. The
 * dialog receives the caller's MutableState holders for lock names, locks, the selected name and
 * dialog visibility, so the dialog and the caller share that state. An empty BackHandler swallows
 * system back, so onCancel is what this composable passes on for leaving.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.model.Lock

fun interface SelectLockListContent {
    @Composable
    fun LockListContent(
        paddingValues: PaddingValues,
        lockNames: MutableState<List<String>>,
        locks: MutableState<List<Lock>>,
        selectedName: MutableState<String>,
        showDialog: MutableState<Boolean>,
        message: MutableState<String>,
        onCancel: () -> Unit
    )
}

/**
 * The view model is read here only for the dialog's test tag string, and all screen data arrives
 * as state parameters.
 */
class SelectLockListContentImpl(private val model: KeypadConnectToLockViewModel): SelectLockListContent {
    @Composable
    override fun LockListContent(
        paddingValues: PaddingValues,
        lockNames: MutableState<List<String>>,
        locks: MutableState<List<Lock>>,
        selectedName: MutableState<String>,
        showDialog: MutableState<Boolean>,
        message: MutableState<String>,
        onCancel: () -> Unit
    ) {
        ConstraintLayout(
            modifier = Modifier.fillMaxSize()
        ) {
            // createRefs is destructured to one reference because the dialog is the only
            // constrained child.
            val (select) = createRefs()

            // onContinue is an empty lambda, so this composable adds no continue action of its
            // own.
            PreviewDialog(
                modifier = Modifier.fillMaxWidth()
                    .fillMaxHeight(.60f)
                    .semantics { this.testTag = model.selectLockScreenAlertDialog }
                    .constrainAs(select) {
                        // Linking all four edges with 16 dp margins centres the dialog both ways.
                        // fillMaxHeight(.60f) gives it 60% of the height, for example 480 px on an
                        // 800 px tall layout.
                        start.linkTo(parent.start, 16.dp)
                        top.linkTo(parent.top, 16.dp)
                        end.linkTo(parent.end, 16.dp)
                        bottom.linkTo(parent.bottom, 16.dp)
                    },
                showDialog = showDialog,
                selectedName = selectedName,
                lockNames = lockNames,
                locks = locks,
                onCancel = onCancel,
                onContinue = { }
            )
        }
        // Consume back presses without any action
        BackHandler { }
    }
}
