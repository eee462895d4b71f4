package com.brabefen.luna.ui.settings.lock.unity.ringtone.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.Effect
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * Shown while the view model reads the lock's ringtone settings: once they are read it goes on to
 * the volume screen when the lock offers ringtone volumes, else to the ringtone list; when the
 * lock can't be found it goes back.
 */
@Composable
fun RingtoneLoadingScreen(
    model: RingtoneViewModel,
    onBackPressed: () -> Unit,
    onNavigateToVolume: () -> Unit,
    onNavigateToRingtone: () -> Unit,
) {
    LaunchedEffect(Unit) {
        model.loadingEffect.collect { effect ->
            when (effect) {
                is Effect.LoadingFinish ->
                    if (effect.supportedRingtoneVolumeSelect) onNavigateToVolume() else onNavigateToRingtone()
                Effect.InitFailed -> onBackPressed()
            }
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.Center) {
                PelneTroProgressSpinner(text = stringResource(R.string.spinner_processing))
            }
        }
    }
}
