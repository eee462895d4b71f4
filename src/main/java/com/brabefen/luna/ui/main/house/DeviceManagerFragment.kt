/*
 * Shows a house's locks, alarm hubs, window actuator systems and its first doorbell as pages in a
 * ViewPager2, with a tab strip when there is more than one page. onCreate reads the house id, a
 * preselected device id and a dot payload from the arguments. onViewCreated then gets the
 * activity-scoped HouseViewModel, installs the pager adapter and observes three LiveData streams.
 * Each house update rebuilds the device list, hands it to the adapter (which diffs by numeric
 * device id) and reattaches the TabLayoutMediator, whose tab callback records the alarm, doorbell
 * and lock page positions that the other observers use to jump between pages. The fragment and its
 * adapter share the pending dot state, which the first matching lock page consumes when it is
 * created.
 */
package com.brabefen.luna.ui.main.house

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.brabefen.luna.R
import com.brabefen.luna.alarms.armDisarm.AlarmDashboardFragment
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.cameras.dashboard.view.CameraDashboardFragment
import com.brabefen.luna.databinding.FragmentLockManagerBinding
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.getDotContent
import com.brabefen.luna.dot.model.putDotContent
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.House
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.model.livedata.Status
import com.brabefen.luna.ui.main.house.lock.LockFragment
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.isBatteryOptimizationEnabled
import com.brabefen.luna.utils.requestIgnoreBatteryOptimization
import com.brabefen.luna.windowactuators.dashboard.view.WindowActuatorFragment
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class DeviceManagerFragment : Fragment() {

    private lateinit var viewPagerBinding: FragmentLockManagerBinding
    private lateinit var deviceViewPager: ViewPager2
    private lateinit var deviceTabs: TabLayout
    private lateinit var houseViewModel: HouseViewModel
    private var deviceList: List<AAEDevice> = listOf()
    /**
     * Pairs of lock id and pager position, cleared on each house update and refilled only by
     * tabConfiguration, so it stays empty when there is a single device and no tabs are attached.
     */
    private val lockLocations: MutableList<Pair<String, Int>> = mutableListOf()
    /**
     * True from the end of onViewCreated until onDestroyView, and reported by
     * hasAFullyCreatedView.
     */
    private var viewFullyCreated = false
    private val houseObserver = Observer<Resource<House>> { onHouseUpdated(it) }
    private val alarmActivatedObserver = Observer<Boolean> { onAlarmActivated(it) }
    private val activeCardIndexObserver = Observer<Pair<Int, String>> { onActiveCardIndexChanged(it) }
    private var batteryDialog: MaterialDialog? = null
    /**
     * Set only when a tab for an AlarmHub or Doorbell is configured; neither index is reset on a
     * house update, so each keeps the last position recorded, or 0 if none was.
     */
    private var alarmIndex: Int = 0
    private var doorbellIndex: Int = 0

    private lateinit var aaeDevicePagerAdapter: DevicePagerAdapter
    private var tabLayoutMediator: TabLayoutMediator? = null
    /**
     * Set by dotHasBeenTappedAfterInstantiation; when true at onCreate, the lock id and dot from
     * the arguments are ignored in favour of the values that call stored.
     */
    private var tappedDotYaleDot = false
    private var tappedDot: DotContent? = null
    private var selectedLockId: String? = null
    private var houseId: String? = null

    /**
     * Hands houseId to HouseViewModelFactory through a Hilt creation callback, so houseId must
     * already be read in onCreate; because the view model is activity-scoped, an instance the
     * activity already holds is reused and the factory is not called again.
     */
    private fun buildViewModelExtras(deviceManagerFragment: DeviceManagerFragment) =
        deviceManagerFragment.defaultViewModelCreationExtras
            .withCreationCallback<HouseViewModelFactory> {
                it.create(houseId)
            }

    /**
     * Builds the dialog once and reuses it, showing it only when it is not already on screen; the
     * positive button dismisses it before asking the system to ignore battery optimization.
     */
    private fun showBatteryOptimizationDialog() {
        // Only show battery optimization dialog if gateman flavor
        if (BrabeFenUtils.isGatemanFlavor()) {
            if (isBatteryOptimizationEnabled(requireActivity())) {
                if (batteryDialog == null) {
                    batteryDialog = MaterialDialog.Builder(requireActivity())
                        .content(
                            String.format(
                                getString(R.string.battery_optimization_dialog_content),
                                getString(R.string.app_name)
                            )
                        )
                        .title(R.string.battery_optimization_dialog_title)
                        .positiveText(R.string.battery_optimization_dialog_positive)
                        .negativeText(R.string.dialog_general_cancel)
                        .cancelable(false)
                        .onPositive { dialog, _ ->
                            dialog.dismiss()
                            requireContext().requestIgnoreBatteryOptimization()
                        }
                        .build()
                }
                if (batteryDialog?.isShowing == false) {
                    batteryDialog?.show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewFullyCreated = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is created in onCreate, so it is released with the fragment rather than with
        // its view.
        batteryDialog?.dismiss()
        batteryDialog = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Returning early leaves houseId null and skips the battery dialog; the adapter then
        // receives an empty house id through orEmpty.
        if (args == null) {
            LOG.error("Missing arguments for DeviceManagerFragment")
            return
        }
        // These keys must match the ones written in newInstance.
        houseId = args.getString("com.brabefen.house_extras_key", null)

        if (tappedDotYaleDot) {
            LOG.info("[YaleDot.DeviceManagerFragment] There is a pending Dot action.")
            tappedDotYaleDot = false
        } else {
            LOG.info("[YaleDot.DeviceManagerFragment] No pending Dot actions.")
            selectedLockId = args.getString("lockmanager.selected.device.id", null)
            tappedDot = args.getDotContent()
        }

        showBatteryOptimizationDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent, and the root is returned for the fragment to attach.
        viewPagerBinding = FragmentLockManagerBinding.inflate(layoutInflater)
        deviceViewPager = viewPagerBinding.lockViewPager
        deviceTabs = viewPagerBinding.lockTabs

        return viewPagerBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reading value forces the lazy view model to be created now, before the adapter and
        // observers need it.
        houseViewModel = activityViewModels<HouseViewModel>(
            extrasProducer = { buildViewModelExtras(this) }
        ).value

        // FragmentStateAdapter is tied to the fragment's own lifecycle and child manager, so page
        // fragments are owned by this fragment.
        aaeDevicePagerAdapter = DevicePagerAdapter(childFragmentManager, lifecycle, houseId.orEmpty())
        deviceViewPager.adapter = aaeDevicePagerAdapter

        // Observers are bound to the view lifecycle and removed in onDestroyView; LiveData
        // redelivers its latest value when a new view starts observing.
        houseViewModel.getHouseLiveData().observe(viewLifecycleOwner, houseObserver)
        houseViewModel.alarmActivatedLiveData().observe(viewLifecycleOwner, alarmActivatedObserver)
        houseViewModel.getActiveDashboardCardIndexLiveData().observe(
            viewLifecycleOwner,
            activeCardIndexObserver
        )

        viewFullyCreated = true
    }

    private fun onAlarmActivated(alarmActivated: Boolean) {
        // Posting defers the page change until queued pager work has run, so alarmIndex refers to
        // the updated pages.
        deviceViewPager.post { selectAlarmTab(alarmActivated) }
    }

    private fun selectAlarmTab(alarmActivated: Boolean) {
        if (alarmActivated) {
            deviceViewPager.setCurrentItem(alarmIndex, false)
        } else {
            deviceViewPager.setCurrentItem(deviceViewPager.currentItem, false)
        }
    }

    /**
     * For a lock card the second value is a lock id; the loop does not break, so if several
     * entries match, the last one wins, and with no match the page is left unchanged.
     */
    private fun onActiveCardIndexChanged(value: Pair<Int, String>) {
        // 1 = lock card, 2 = alarm card, 3 = doorbell card
        when (value.first) {
            1 -> {
                for (pair in lockLocations) {
                    if (pair.first == value.second) {
                        deviceViewPager.setCurrentItem(pair.second, false)
                    }
                }
            }
            2 -> {
                deviceViewPager.setCurrentItem(alarmIndex, false)
            }
            3 -> {
                deviceViewPager.setCurrentItem(doorbellIndex, false)
            }
            else -> deviceViewPager.setCurrentItem(deviceViewPager.currentItem, false)
        }
    }

    /**
     * Jumps to the lock's page only if a tab recorded its position, but notifies the view model of
     * the tap in every case.
     */
    fun openLockAndPerformDotTap(
        dotContent: DotContent,
        lockId: String
    ) {
        for (lockL in lockLocations) {
            if (lockL.first == lockId) {
                LOG.debug("[YaleDot.DeviceManagerFragment] Setting the correct lock as visible")
                deviceViewPager.setCurrentItem(lockL.second, false)
            }
        }
        houseViewModel.notifyDotTapped(dotContent, lockId)
    }

    private fun onHouseUpdated(houseResource: Resource<House>) {
        // A resource without data changes nothing; an error status is logged whether or not data
        // came with it.
        houseResource.data?.let { house ->
            tabLayoutMediator?.detach()
            lockLocations.clear()
            // Order is locks, then alarms, then window actuator systems; the doorbell is appended
            // after the reorder below so it always stays last.
            val aaeDevices: MutableList<AAEDevice> = ArrayList()
            aaeDevices.addAll(house.houseLocks())
            aaeDevices.addAll(house.houseAlarms())
            aaeDevices.addAll(house.houseWaSystems())

            LOG.debug("Device Count {}", aaeDevices.size)

            // Confirm no incorrect selectedLockIds
            if (aaeDevices.isEmpty()) {
                selectedLockId = null
            }

            // Checked to see if the selectedLockId is equal to the device at index 0. If not, then rearrange the devices so that the specific deviceId is at index 0 instead.
            if (selectedLockId != null && aaeDevices[0].getID() != selectedLockId) {
                for (i in aaeDevices.indices) {
                    if (aaeDevices[i].getID() == selectedLockId) {
                        val lock = aaeDevices[i]
                        aaeDevices.removeAt(i)
                        aaeDevices.add(0, lock)
                        break
                    }
                }
            }
            house.houseDoorbells().firstOrNull()?.let {
                aaeDevices.add(it)
            }
            // deviceList still holds the previous update's devices here. If the old list is empty
            // or the current page lies beyond it, the list is simply replaced. Otherwise the
            // viewed device is found in the new list, so viewing B at page 1 of [A, B, C] and
            // receiving [C, A, B] moves the pager to page 2; -1 means it was removed.
            val listIsEmpty = deviceList.isEmpty()
            val pagePositionIsGone = deviceList.size <= deviceViewPager.currentItem
            if (listIsEmpty || pagePositionIsGone) {
                aaeDevicePagerAdapter.updateDeviceList(aaeDevices)
                LOG.info("Device view created")
            } else {
                val deviceToFind = deviceList[deviceViewPager.currentItem]
                val newPosition =
                    BrabeFenUtils.indexOf(aaeDevices) { aaeDevice -> deviceToFind.getID() == aaeDevice.getID() }
                aaeDevicePagerAdapter.updateDeviceList(aaeDevices)

                LOG.debug("index={}", newPosition)
                if (newPosition != -1) {
                    deviceViewPager.setCurrentItem(newPosition, false)
                }
                LOG.info("Device view updated")
            }

            // Keeps up to three pages on each side of the current one alive.
            deviceViewPager.offscreenPageLimit = 3
            val tabName = getString(R.string.alarm_manager_title)
            // Hide the TabLayout unless there is more than one device
            if (aaeDevices.size > 1) {
                val tabConfigurationStrategy =
                    TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                        tabConfiguration(aaeDevices, tab, position, tabName)
                    }

                deviceTabs.visibility = View.VISIBLE
                tabLayoutMediator = TabLayoutMediator(
                    deviceTabs,
                    deviceViewPager,
                    tabConfigurationStrategy
                )
                tabLayoutMediator?.attach()
            } else {
                deviceTabs.visibility = View.GONE
            }
            // Stored last so the next update can find the page that was being viewed.
            deviceList = aaeDevices
        }
        if (houseResource.status == Status.ERROR) {
            LOG.error(houseResource.message)
        }
    }

    private fun tabConfiguration(
        devices: MutableList<AAEDevice>,
        tab: TabLayout.Tab,
        position: Int,
        tabName: String,
    ) {
        val name = if (devices[position] is AlarmHub) {
            alarmIndex = position
            tabName
        } else if (devices[position] is Doorbell) {
            doorbellIndex = position
            getString(R.string.doorbell_dashboard_title)
        } else {
            // Window actuator systems also take this branch and get their own name as the tab
            // label, but only locks are recorded for page jumps.
            if (devices[position].isLock()) {
                lockLocations.add(Pair(devices[position].getID(), position))
            }
            devices[position].getName()
        }
        tab.text = name
    }

    /**
     * Only affects selectedLockId if called before onCreate, but tappedDot is read when lock pages
     * are created, so a later call still reaches lock pages not yet built.
     */
    fun dotHasBeenTappedAfterInstantiation(
        dotContent: DotContent,
        lockId: String
    ) {
        tappedDotYaleDot = true
        tappedDot = dotContent
        selectedLockId = lockId
    }

    fun hasAFullyCreatedView(): Boolean {
        return viewFullyCreated
    }

    /**
     * Devices are matched by their numeric id, and contents count as equal whenever ids match, so
     * the diff reports only insertions, removals and moves, never in-place changes.
     */
    private inner class DeviceDiffCallback(
        val oldDevices: List<AAEDevice>,
        val newDevices: List<AAEDevice>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldDevices.size

        override fun getNewListSize() = newDevices.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Out-of-range positions are treated as different items instead of throwing.
            if (oldItemPosition > oldListSize - 1) {
                return false
            }
            if (newItemPosition > newListSize - 1) {
                return false
            }

            val oldDevice = oldDevices[oldItemPosition].getLongFromDeviceId()
            val newDevice = newDevices[newItemPosition].getLongFromDeviceId()
            return oldDevice == newDevice
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * Page ids come from device ids, so FragmentStateAdapter keeps each device's fragment across
     * reordering; containsItem must agree with getItemId for this to hold.
     */
    private inner class DevicePagerAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        private val houseId: String
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        private val deviceList: MutableList<AAEDevice> = mutableListOf()

        override fun createFragment(position: Int): Fragment {
            val device = deviceList[position]
            return when (device) {
                is AlarmHub -> {
                    val alarm = device
                    AlarmDashboardFragment.newInstance(
                        alarm.getID(),
                        houseId,
                        alarm.pubSubChannel,
                        alarm.areas.size
                    )
                }
                is WindowActuatorSystem -> {
                    val actuatorSystem = device
                    WindowActuatorFragment.newInstance(
                        actuatorSystem.systemId,
                        actuatorSystem.houseId
                    )
                }
                is Doorbell -> {
                    CameraDashboardFragment.newInstance(houseId)
                }
                else -> {
                    val lock = device.asLock
                    var dotContent: DotContent? = null
                    // The pending dot goes to the first lock page created whose associated dots
                    // include its id, and is cleared so no other page receives it.
                    if (lock.associatedDots.contains(tappedDot?.dotId)) {
                        LOG.info("[YaleDot.DeviceManagerFragment] Intent contains a valid DotId ($tappedDot)")
                        dotContent = tappedDot
                        LOG.info("[YaleDot.DeviceManagerFragment] Clearing tappedDot")
                        tappedDot = null
                    }
                    LockFragment.newInstance(
                        device.getID(),
                        deviceList.size == 1,
                        houseId,
                        dotContent
                    )!!
                }
            }
        }

        override fun getItemId(position: Int): Long {
            return deviceList[position].getLongFromDeviceId()
        }

        override fun containsItem(itemId: Long): Boolean {
            return deviceList.any { it.getLongFromDeviceId() == itemId }
        }

        override fun getItemCount(): Int {
            return deviceList.size
        }

        fun updateDeviceList(newDeviceList: List<AAEDevice>) {
            // The diff is computed against the old list before it is replaced, then applied to
            // this adapter.
            val diffResult = DiffUtil.calculateDiff(DeviceDiffCallback(deviceList, newDeviceList))
            this.deviceList.clear()
            this.deviceList.addAll(newDeviceList)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DeviceManagerFragment::class.java)

        @JvmStatic
        fun newInstance(
            houseId: String?,
            selectedDeviceId: String?,
            dotContent: DotContent?
        ): DeviceManagerFragment {
            val fragment = DeviceManagerFragment()
            // Uses the same keys that onCreate reads, and putDotContent writes the dot into the
            // same bundle for getDotContent to read back.
            fragment.arguments = bundleOf(
                "com.brabefen.house_extras_key" to houseId,
                "lockmanager.selected.device.id" to selectedDeviceId
            ).apply {
                putDotContent(dotContent)
            }
            return fragment
        }
    }
}
