/*
 * Chooses which onboarding activity starts first, based on a debug-mode check that runs on the IO
 * dispatcher inside the application-wide coroutine scope. Each method returns an empty LiveData at
 * once and fills it later through postValue, so callers must observe it rather than read its value
 * directly. The scope is not tied to the caller, so the check still finishes after the caller goes
 * away.
 */
package com.brabefen.luna.onboard

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.brabefen.luna.dagger.ApplicationScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.system.debug.DebugModeManager
import com.brabefen.luna.ui.firstRun.onboarding.BrabeFenSetupOnboardingActivity

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

@Singleton
class SetupOnboardHelper @Inject constructor(
    @ApplicationScope val applicationScope: CoroutineScope,
    @IODispatcher val ioDispatcher: CoroutineDispatcher,
    val debugModeManager: DebugModeManager
) {
    companion object {
        val logger = LoggerFactory.getLogger(SetupOnboardHelper::class.simpleName)
    }

    fun getSetupOnboardClazz(): LiveData<Class<*>> {
        val liveData = MutableLiveData<Class<*>>()
        applicationScope.launch(ioDispatcher) {
            // True selects BrabeFenSetupOnboardingActivity and false selects SetupOnboardActivity.
            // getSetupOnboardIntent repeats the same check and the same choice.
            val isAccountSetupV2Disabled = debugModeManager.isAccountSetupV2Disabled("2025.3.0")
            if (isAccountSetupV2Disabled) {
                liveData.postValue(BrabeFenSetupOnboardingActivity::class.java)
            } else {
                liveData.postValue(SetupOnboardActivity::class.java)
            }
        }
        return liveData
    }

    fun getSetupOnboardIntent(context: Context): LiveData<Intent> {
        val liveData = MutableLiveData<Intent>()
        applicationScope.launch(ioDispatcher) {
            val isAccountSetupV2Disabled = debugModeManager.isAccountSetupV2Disabled("2025.3.0")
            val intent = if (isAccountSetupV2Disabled) {
                // CLEAR_TASK combined with NEW_TASK makes the started activity the root of a fresh
                // task and removes every activity already in that task. NEW_TASK also allows the
                // intent to be started from a context that is not an activity.
                Intent(context, BrabeFenSetupOnboardingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                Intent(context, SetupOnboardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            liveData.postValue(intent)
        }
        return liveData
    }
}
