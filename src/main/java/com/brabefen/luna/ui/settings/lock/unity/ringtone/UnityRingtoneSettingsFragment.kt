/*
 * Shows a lock's ringtone settings as three Compose screens inside one fragment: loading, volume
 * and ringtone type. All three screens share one RingtoneViewModel, which is built from the lock
 * id in the navigation arguments and a fresh ManagedLockConnection. The loading screen picks the
 * next step through two callbacks, and each of them passes the loading route as the pop-up route.
 * Back from the volume or type screen pops the nested stack, and the fragment is left through
 * GuestManagementUtils once nothing is popped.
 */
package com.brabefen.luna.ui.settings.lock.unity.ringtone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.lock.unity.ringtone.view.RingtoneLoadingScreen
import com.brabefen.luna.ui.settings.lock.unity.ringtone.view.RingtoneScreen
import com.brabefen.luna.ui.settings.lock.unity.ringtone.view.RingtoneSelectScreen
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModelFactory
import com.brabefen.luna.utils.navigateWithPopUp
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class UnityRingtoneSettingsFragment : Fragment() {

    private val navArgs by navArgs<UnityRingtoneSettingsFragmentArgs>()

    /**
     * The view model is scoped to this fragment, and Hilt's creation callback hands the factory
     * its arguments. The navigation arguments are read only when the view model is first created,
     * so lockId must be present by then.
     */
    private val viewModel: RingtoneViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<RingtoneViewModelFactory> { factory ->
                factory.create(navArgs.lockId, ManagedLockConnection())
            }
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The base call's return value is ignored, because the returned ComposeView is the whole
        // view.
        super.onCreateView(inflater, container, savedInstanceState)
        val context = requireContext()

        return ComposeView(context).apply {
            setContent {
                val navController = rememberNavController()
                // The route strings here must match the strings used in navigateToVolume,
                // navigateToType and openTypeSelection, or navigation to that screen fails.
                NavHost(navController, startDestination = "SELECT_RINGTONE_LOADING") {
                    composable("SELECT_RINGTONE_LOADING") {
                        RingtoneLoadingScreen(
                            viewModel,
                            ::navigateBack,
                            { navigateToVolume(navController) },
                            { navigateToType(navController) })
                    }
                    composable("SELECT_RINGTONE_VOLUME") {
                        // The activity's current status bar colour is read each time this
                        // destination composes and is passed to the screen.
                        val statusBarColor = requireActivity().window.statusBarColor
                        RingtoneScreen(
                            viewModel,
                            { popOrNavigateBack(navController) },
                            statusBarColor,
                        ) {
                            openTypeSelection(navController)
                        }
                    }
                    composable("SELECT_RINGTONE_TYPE") {
                        val statusBarColor = requireActivity().window.statusBarColor
                        RingtoneSelectScreen(viewModel, { popOrNavigateBack(navController) }, statusBarColor)
                    }
                }
            }
        }
    }

    private fun navigateBack() {
        GuestManagementUtils.navigateBack(this)
    }

    private fun navigateToVolume(navController: NavHostController) {
        navController.navigateWithPopUp("SELECT_RINGTONE_VOLUME", "SELECT_RINGTONE_LOADING")
    }

    private fun navigateToType(navController: NavHostController) {
        navController.navigateWithPopUp("SELECT_RINGTONE_TYPE", "SELECT_RINGTONE_LOADING")
    }

    // Leaves the fragment when the nested graph has no earlier screen to return to.
    private fun popOrNavigateBack(navController: NavHostController) {
        if (!navController.popBackStack()) {
            navigateBack()
        }
    }

    private fun openTypeSelection(navController: NavHostController) {
        // The analytics event is logged before navigating, so it is recorded on every click.
        LunaEvent.log("clickSelectRingtone")
        navController.navigate("SELECT_RINGTONE_TYPE")
    }

    companion object {
        val LOG: Logger =
            LoggerFactory.getLogger(UnityRingtoneSettingsFragment::class.java.simpleName)
    }
}
