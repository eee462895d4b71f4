package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

fun interface SelectLockScreenTopBar {
    @Composable
    fun TopBarContent(
        model: KeypadConnectToLockViewModel,
        onBack: () -> Unit
    )
}

class SelectLockScreenTopBarImpl: SelectLockScreenTopBar {
    @Composable
    override fun TopBarContent(model: KeypadConnectToLockViewModel, onBack: () -> Unit) {
        // System back is consumed in SelectLockListContentImpl, so this X-mark icon is how onBack is
        // reached. The title is a string resource id read from the model.
        PelneTroTopBar(
            title = stringResource(id = model.selectLockScreenTitle),
            navigationIcon = Icons.XMARK.resId,
            onNavigationClick = onBack
        )
    }
}
