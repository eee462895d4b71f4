/*
 * Assembles the full select-lock screen with a Material Scaffold. The top bar gets the view model
 * and onBack, and the body passes the Scaffold's padding, every state holder and onCancel
 * unchanged to SelectLockListContentImpl. Both parts are built as new implementation instances
 * inside the composable, and no state is created here, so the caller owns every MutableState and
 * its lifetime.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.model.Lock

/**
 * Single-method interface, so a Kotlin lambda can stand in for SelectLockScreenContentImpl wherever
 * this type is expected.
 */
fun interface SelectLockScreenContent {
    @Composable
    fun ScreenContent(
        model: KeypadConnectToLockViewModel,
        onBack: () -> Unit,
        lockNames: MutableState<List<String>>,
        locks: MutableState<List<Lock>>,
        selectedName: MutableState<String>,
        showDialog: MutableState<Boolean>,
        message: MutableState<String>,
        onCancel: () -> Unit
    )
}

/**
 * The class holds no fields, so any instance behaves the same as any other.
 */
class SelectLockScreenContentImpl: SelectLockScreenContent {
    @Composable
    override fun ScreenContent(
        model: KeypadConnectToLockViewModel,
        onBack: () -> Unit,
        lockNames: MutableState<List<String>>,
        locks: MutableState<List<Lock>>,
        selectedName: MutableState<String>,
        showDialog: MutableState<Boolean>,
        message: MutableState<String>,
        onCancel: () -> Unit
    ) {
        // paddingValues is the space Scaffold reserves for the top bar, and it is handed to the
        // list content rather than applied here.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                SelectLockScreenTopBarImpl().TopBarContent(
                    model = model,
                    onBack = onBack
                )
            },
            content = { paddingValues ->
                SelectLockListContentImpl(model).LockListContent(
                    paddingValues = paddingValues,
                    lockNames = lockNames,
                    locks = locks,
                    selectedName = selectedName,
                    showDialog = showDialog,
                    message = message,
                    onCancel = onCancel
                )
            }
        )
    }
}
