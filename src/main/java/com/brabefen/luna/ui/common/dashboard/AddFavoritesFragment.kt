/*
 * Hosts the Compose screen for choosing dashboard favorites among locks, cameras and security
 * areas. newInstance turns each device list into a FavoriteData list and stores it with the house
 * id in the fragment arguments under the companion keys. The screen's back action calls
 * submitChanges, which saves through the view model only when asked to and then pops the back
 * stack.
 */
package com.brabefen.luna.ui.common.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.common.dashboard.FavoriteData.FavoriteType
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AddFavoritesFragment : BaseFragment() {
    private val viewModel: StatusDashboardFavoritesViewModel by viewModels()

    companion object {
        const val FAVORITES_FRAGMENT = "FAVORITES_FRAGMENT"

        // These keys name the argument entries that newInstance writes, so any code that reads the
        // arguments must use the same constants.
        const val HOUSE_ID = "houseId"
        const val LOCKS = "locks"
        const val CAMERAS = "cameras"
        const val SECURITY_AREAS = "securityAreas"

        // Each input list maps in order to one FavoriteData per item, and an empty input still
        // stores an empty list under its key.
        fun newInstance(
            houseId: String,
            locks: List<Lock>,
            cameras: List<Doorbell>,
            areas: List<SecurityArea>
        ): AddFavoritesFragment {
            return AddFavoritesFragment().apply {
                val arguments = Bundle().apply {

                    // HOUSE ID
                    putString(HOUSE_ID, houseId)

                    // LOCKS
                    val lockData = ArrayList<FavoriteData>()
                    // Locks use positional arguments (type, id, name, serial), so this order must
                    // follow FavoriteData's constructor.
                    locks.forEach {
                        lockData.add(
                            FavoriteData(
                                FavoriteType.LOCK, it.id, it.name, it.serial
                            )
                        )
                    }
                    putParcelableArrayList(LOCKS, lockData)

                    // CAMERAS
                    val cameraData = ArrayList<FavoriteData>()
                    cameras.forEach {
                        cameraData.add(
                            FavoriteData(
                                favoriteType = FavoriteType.CAMERA,
                                id = it.id ?: it.serial,
                                name = it.name,
                                serial = it.serial
                            )
                        )
                    }
                    putParcelableArrayList(CAMERAS, cameraData)

                    // AREAS
                    val areaData = ArrayList<FavoriteData>()
                    areas.forEach {
                        // Areas store no serial and take their locationName from the hub firmware
                        // area name.
                        areaData.add(
                            FavoriteData(
                                favoriteType = FavoriteType.AREA,
                                id = it.areaId,
                                name = it.name,
                                locationName = it.hubFirmwareAreaId.areaName
                            )
                        )
                    }
                    putParcelableArrayList(SECURITY_AREAS, areaData)
                }
                // The Bundle goes on the fragment's arguments, and the framework keeps those when
                // the fragment is recreated.
                this.arguments = arguments
            }
        }
    }

    private fun submitChanges(saveChanges: Boolean) {
        // The pop runs in the same coroutine after saveChanges returns. If the lifecycle is
        // destroyed first, lifecycleScope cancels the coroutine and the pop never happens.
        lifecycleScope.launch {
            if (saveChanges) {
                viewModel.saveChanges()
            }

            // This pops the activity's support back stack whether or not changes were saved.
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireContext()).apply {
            setContent {
                // onNavigateBack passes its Boolean to submitChanges, where true saves before
                // leaving and false only leaves.
                AddFavoritesScreen(
                    viewModel = viewModel,
                    onNavigateBack = ::submitChanges
                )
            }
        }
    }
}
