/*
 * Shows the house's settings tab as a list of doors. It reads the house id from its arguments,
 * gets the house screen's shared view model, and replaces the DoorAdapter's doors each time the
 * house LiveData delivers a house. doorsOf groups the house's locks, doorbells, window actuator
 * systems and alarms into those doors. Rows call back through SettingsTabInterface to open
 * settings or subscription screens. Create the tab with newInstance, because onViewCreated
 * requires the arguments it sets.
 */
package com.brabefen.luna.ui.main.house.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.brabefen.luna.commons.ResOrString
import com.brabefen.luna.databinding.FragmentSettingsTabBinding
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.utility.Door
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionsDataStoreManager
import com.brabefen.luna.settings.subscriptions.VideoStreamingSubscriptionActivity
import com.brabefen.luna.ui.main.house.HouseViewModel
import com.brabefen.luna.ui.main.house.HouseViewModelFactory
import com.brabefen.luna.ui.main.house.SettingsTabInterface
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject

/**
 * The house's settings tab: one row per door of the house (a lock with its cameras, keypad, bridge and door sensor;
 * a camera of no lock; a window actuator system; an alarm hub), each device opening its settings screen.
 */
@AndroidEntryPoint
class SettingsTabFragment : Fragment(), SettingsTabInterface {

    /**
     * Injected by Hilt when the fragment attaches, so every repository here is ready by
     * onViewCreated, which hands them to the adapter.
     */
    @Inject
    lateinit var deviceResourceRepository: DeviceResourceRepository

    @Inject
    lateinit var keypadCapabilitiesRepository: KeypadCapabilitiesRepository

    @Inject
    lateinit var hubRepository: WindowActuatorHubRepository

    @Inject
    lateinit var waRepository: WindowActuatorSystemRepository

    @Inject
    lateinit var subscriptionsDataStoreManager: SubscriptionsDataStoreManager

    /**
     * Set in onCreateView; any read before that throws.
     */
    private lateinit var binding: FragmentSettingsTabBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSettingsTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws unless arguments were set, as newInstance does; the id itself
        // may be null, which the view model factory accepts.
        val houseId = requireArguments().getString(HOUSE_ID)
        // The house screen's view model, shared with its other pages.
        val houseViewModel: HouseViewModel by activityViewModels(extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create(houseId) }
        })
        // One adapter per view, whose door list is replaced on each house update below.
        val adapter = DoorAdapter(
            viewLifecycleOwner, this, deviceResourceRepository, keypadCapabilitiesRepository, hubRepository, waRepository,
            subscriptionsDataStoreManager
        )
        binding.settingsTabRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.settingsTabRecycler.adapter = adapter
        // Tied to the view's lifecycle, so updates stop with the view; a resource with null data
        // leaves the shown doors unchanged.
        houseViewModel.getHouseLiveData().observe(viewLifecycleOwner) { resource ->
            resource.data?.let { house ->
                adapter.doors = doorsOf(house)
                // The door list is replaced wholesale rather than diffed, so every row is redrawn.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun startActivityFromAdapter(intent: Intent) {
        // Rows may put transition options under extra_bundle_transition; without them the options
        // are null and the screen opens with no transition.
        startActivity(intent, intent.getBundleExtra("extra_bundle_transition"))
    }

    override fun clickVideoStreamingLockSubscription(lock: Lock, showBadge: Boolean) {
        // The reminder badge shows until the user first opens the subscription: then its introduction opens.
        startActivity(VideoStreamingSubscriptionActivity.createIntent(requireContext(), showBadge, lock.getID()))
    }

    companion object {
        private const val HOUSE_ID = "com.brabefen.house_extras_key"

        @JvmStatic
        fun newInstance(houseId: String?): SettingsTabFragment =
            SettingsTabFragment().apply { arguments = bundleOf(HOUSE_ID to houseId) }

        /** The house's doors: each lock with its cameras and accessories, then the other cameras, window systems and alarms. */
        private fun doorsOf(house: House): List<Door> {
            // Lock doors come first, each holding the doorbells whose lockId matches it. Each
            // doorbell matching no lock gets its own door, followed by one door per window
            // actuator system and one per alarm hub. For example, locks A and B with doorbells c1
            // on A and c2 on X give A with c1, B with none, then c2. Null names become empty
            // titles.
            val locks = house.houseLocks()
            // A set makes each doorbell's lockId check a hash lookup.
            val lockIds = locks.map { it.getID() }.toSet()
            val cameras = house.houseDoorbells()
            return locks.map { lock ->
                Door(
                    ResOrString(lock.getName().orEmpty()),
                    lock = lock,
                    cameras = cameras.filter { it.lockId == lock.getID() },
                    keypad = lock.getKeypad(),
                    bridge = lock.getBridge(),
                    doorPositionSensor = lock.getDoorPositionSensor()
                )
            } + cameras.filter { it.lockId !in lockIds }.map { Door(ResOrString(it.getName().orEmpty()), cameras = listOf(it)) } +
                house.houseWaSystems().map { Door(ResOrString(it.getName().orEmpty()), waSystem = it) } +
                house.houseAlarms().map { Door(ResOrString(it.getName().orEmpty()), alarmHub = it) }
        }
    }
}
