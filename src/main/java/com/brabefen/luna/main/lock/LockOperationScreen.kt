/*
 * Shows one lock's control screen: a top bar with back and settings buttons above a hosted lock
 * fragment, plus dialogs about auto unlock. The view model supplies a state flow, whose lock picks
 * the fragment and whose title fills the bar, and a one-time event flow, whose
 * auto-unlock-disabled event is kept in a shared MutableState that the disabled dialog reads and
 * clears. On each resume the screen asks the view model to reload the lock and recheck auto
 * unlock. The content composable owns the layout and stacks the bluetooth permission check and
 * both dialogs after the Scaffold.
 */
package com.brabefen.luna.main.lock

import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.compose.AndroidFragment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.autounlock.AuAux
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.PermissionChecking
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.brabefen.luna.ui.main.house.lock.LockFragment
import com.brabefen.luna.ui.main.house.lock.integrationMode.LockIntegrationModeFragment
import com.brabefen.luna.utils.collectOnLifecycle
import com.brabefen.luna.utils.openAppSettings
import com.afollestad.materialdialogs.MaterialDialog
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.FlowCollector

@Composable
fun LockOperationScreen(
    viewModel: LockOperationViewModel,
    onBackClicked: () -> Unit,
    onSettingsClicked: () -> Unit,
    onLockNotExist: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val currentLock = uiState.lock
    // The fragment is rebuilt only when the lock ID changes, so other lock fields changing under
    // the same ID keep the existing fragment; a null lock gives a null fragment and an empty
    // content area.
    val fragment = remember(currentLock?.ID) {
        currentLock?.let {
            if (it.isIntegrationModeEnabled) {
                LockIntegrationModeFragment.newInstance(it.ID)
            } else {
                LockFragment.newInstance(it.ID, false, it.houseID, null)
            }
        }
    }

    // 追踪是否需要显示自动开锁关闭 Dialog
    val autoDisabledEventState = remember { mutableStateOf<LockOperationViewModel.UiEvent.AutoUnlockDisabled?>(null) }
    // Read here because the onUpdate lambda below is not a composable scope.
    val colors = MainTheme.colors

    // 监听一次性事件
    viewModel.uiEvent.collectOnLifecycle(
        collector = remember(onLockNotExist) {
            FlowCollector<LockOperationViewModel.UiEvent> { event ->
                when (event) {
                    is LockOperationViewModel.UiEvent.LockNotExist -> onLockNotExist()
                    is LockOperationViewModel.UiEvent.AutoUnlockDisabled -> autoDisabledEventState.value = event
                    // The lock page runs a Dot's operation itself.
                    is LockOperationViewModel.UiEvent.DotTapped -> Unit
                }
            }
        }
    )

    // 页面恢复时加载锁数据并检查自动开锁状态
    DisposableEffectWithLifecycle(onResume = {
        viewModel.fetchLockInfo()
        viewModel.checkAutoUnlockDisabled()
    })

    LockOperationScreenContent(
        title = uiState.title ?: "",
        autoDisabledEventState = autoDisabledEventState,
        onBackClicked = onBackClicked,
        onSettingsClicked = onSettingsClicked,
        fragment = {
            fragment?.let {
                // AndroidFragment creates its own instance from the class and arguments, so the
                // remembered fragment serves only as a template for these two values.
                AndroidFragment(
                    clazz = it::class.java,
                    modifier = Modifier.fillMaxSize(),
                    arguments = it.arguments ?: Bundle.EMPTY,
                    onUpdate = { fragment ->
                        fragment.view?.setBackgroundColor(colors.backgroundPrimary.toArgb())
                    }
                )
            }
        }
    )
}

@Composable
private fun AutoUnlockDisabledDialog(autoDisabledEventState: MutableState<LockOperationViewModel.UiEvent.AutoUnlockDisabled?>) {
    // With no pending event, nothing is composed; once the dismiss listener clears the state, this
    // early return removes the effect, and its onDispose runs.
    val event = autoDisabledEventState.value ?: return
    val context = LocalContext.current
    // Keyed on Unit, the dialog is built once per entry into composition, so a new event arriving
    // while one is still shown does not rebuild it.
    DisposableEffect(Unit) {
        val dialog = MaterialDialog.Builder(context)
            .title(event.title)
            .content(event.content)
            .positiveText(R.string.general_OK)
            .cancelable(false)
            .onPositive { _, _ ->
                AuAux.setAutoDisabledFlag(context, null)
                // The prompt timestamp is stored only for events flagged to record it, while the
                // auto-disabled flag is cleared for every event.
                if (event.shouldRecordTime) {
                    Prefs.setInterruptionAutoUnlockPromptTimestamp(System.currentTimeMillis())
                }
            }
            .dismissListener { autoDisabledEventState.value = null }
            .build()
        dialog.show()
        // Dismissing on dispose stops the dialog from outliving the screen when it leaves
        // composition.
        onDispose { dialog.dismiss() }
    }
}

/**
 * 需要 Android 10 权限提醒时显示权限引导弹窗，确认后打开应用设置。
 */
@Composable
private fun AutoUnlockPermissionDialog() {
    val context = LocalContext.current
    // The warning check runs once when this composable enters composition, not on every
    // recomposition.
    var showDialog by remember {
        mutableStateOf(AuAux.needsAndroid10PermissionWarning(context))
    }

    if (showDialog) {
        DisposableEffect(Unit) {
            val dialog = MaterialDialog.Builder(context)
                .title(R.string.launcher_android10PermissionTitle)
                .content(R.string.launcher_android10PermissionContent)
                .positiveText(2132083212)
                .negativeText(R.string.launcher_android10PermissionDenyButton)
                .cancelable(false)
                .onPositive { md, _ ->
                    md.dismiss()
                    // Both buttons mark the warning as shown, so the needs-warning check decides
                    // whether it appears again; only the positive button opens app settings.
                    AuAux.setAndroid10PermissionWarned(context, true)
                    openAppSettings(context)
                }
                .onNegative { md, _ ->
                    md.dismiss()
                    AuAux.setAndroid10PermissionWarned(context, true)
                }
                .dismissListener { showDialog = false }
                .build()
            dialog.show()
            onDispose { dialog.dismiss() }
        }
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun LockOperationScreenContent(
    title: String,
    autoDisabledEventState: MutableState<LockOperationViewModel.UiEvent.AutoUnlockDisabled?>,
    onBackClicked: () -> Unit,
    onSettingsClicked: () -> Unit,
    fragment: @Composable () -> Unit
) {
    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            PelneTroTopBar(
                title = title,
                leftIcon = Icons.ARROW_LEFT.resId,
                onLeftIconClick = onBackClicked,
                trailingIcon = Icons.COG.resId,
                onTrailingClick = onSettingsClicked
            )
        },
        content = {
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(it)) {
                fragment()
            }
        }
    )
    // These run after the Scaffold in the same composition, so their dialogs appear above the
    // screen content.
    PermissionChecking(permissionType = PermissionCheckingType.HomeBluetooth)
    AutoUnlockPermissionDialog()
    AutoUnlockDisabledDialog(autoDisabledEventState = autoDisabledEventState)
}
