/*
 * Lets the user pick the house for a new device and name the device, then emits both once through
 * an RxJava SingleSubject. When the view is created it loads the user's houses from the cloud on
 * an IO thread and draws one radio button per house. Each button's tag holds the house's index in
 * the loaded list. The continue button stays enabled only while a house is checked and the name is
 * not blank. Loading stops and the binding is released when the view is destroyed.
 */
package com.brabefen.luna.ui.setup.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.databinding.FragmentChooseHouseBinding
import com.brabefen.luna.model.House
import com.brabefen.luna.network.http.BrabeFenAPIClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import org.slf4j.LoggerFactory

/**
 * Setup step where the user picks the house a new device joins and names the device. [getSignal]
 * emits the choice once, when the user continues.
 */
class ChooseHouseFragment : Fragment() {

    /** The house chosen for the device and the name given to it. */
    data class ChooseHouseResponse(val house: House, val deviceName: String)

    /**
     * Emits at most once: after the first onSuccess, later calls are ignored, and late subscribers
     * get the stored choice.
     */
    private val signal = SingleSubject.create<ChooseHouseResponse>()
    /**
     * Cleared in onDestroyView, not disposed, so the same container can be reused when the view is
     * created again.
     */
    private val disposables = CompositeDisposable()
    private var binding: FragmentChooseHouseBinding? = null
    /**
     * Indexed the same way as the radio buttons' tags.
     */
    private var houses: List<House> = emptyList()

    fun getSignal(): Single<ChooseHouseResponse> = signal

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentChooseHouseBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        // Fills the name only on first creation, so text restored after recreation is kept; a type
        // named LOCK gives "Lock", and a missing argument gives an empty name.
        if (savedInstanceState == null) {
            val type = requireArguments().getString(ARG_DEVICE_TYPE)?.let(AAEDeviceType::fromString)
            binding.chooseHouseDeviceName.setText(type?.name?.lowercase()?.replaceFirstChar(Char::uppercase).orEmpty())
        }
        binding.chooseHouseDeviceName.doAfterTextChanged { updateContinue() }
        binding.chooseHouseList.setOnCheckedChangeListener { _, _ -> updateContinue() }
        binding.chooseHouseContinue.setOnClickListener { onContinue() }
        // The houses are loaded again on every view creation; the error handler reads the field
        // rather than the local variable, so it does nothing once the view is gone.
        disposables.add(
            BrabeFenAPIClient.getUserHouses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::showHouses) { error ->
                    LOG.error("Could not load the user's houses", error)
                    this.binding?.chooseHouseError?.visibility = View.VISIBLE
                }
        )
    }

    /**
     * Rebuilds the list from scratch, so a repeated load leaves no duplicate buttons.
     */
    private fun showHouses(loaded: List<House>) {
        val binding = binding ?: return
        houses = loaded
        binding.chooseHouseList.removeAllViews()
        loaded.forEachIndexed { index, house ->
            binding.chooseHouseList.addView(RadioButton(requireContext()).apply {
                // A unique id for each button, so check and checkedRadioButtonId can find it.
                id = View.generateViewId()
                text = house.name
                tag = index
            })
        }
        // With exactly one house it is checked for the user; an empty list draws no buttons and
        // leaves continue disabled.
        if (loaded.size == 1) binding.chooseHouseList.check(binding.chooseHouseList.getChildAt(0).id)
        updateContinue()
    }

    private fun selectedHouse(): House? {
        val binding = binding ?: return null
        // With nothing checked the id is -1, so the lookup finds no view and this returns null.
        val checked = binding.chooseHouseList.findViewById<View>(binding.chooseHouseList.checkedRadioButtonId) ?: return null
        return houses.getOrNull(checked.tag as Int)
    }

    private fun updateContinue() {
        val binding = binding ?: return
        // For example, a chosen house with a name of spaces keeps the button disabled.
        binding.chooseHouseContinue.isEnabled = selectedHouse() != null && !binding.chooseHouseDeviceName.text.isNullOrBlank()
    }

    private fun onContinue() {
        val house = selectedHouse() ?: return
        // Trimmed, so "  Door " is emitted as "Door".
        val name = binding?.chooseHouseDeviceName?.text?.toString()?.trim().orEmpty()
        if (name.isNotEmpty()) signal.onSuccess(ChooseHouseResponse(house, name))
    }

    override fun onDestroyView() {
        // Stops a pending house load before the binding is dropped, so showHouses can't draw into
        // a destroyed view.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChooseHouseFragment::class.java)
        private const val ARG_DEVICE_TYPE = "deviceType"

        @JvmStatic
        fun newInstance(deviceType: AAEDeviceType): ChooseHouseFragment = ChooseHouseFragment().apply {
            // Stored as the type's query string, which onViewCreated reads back with
            // AAEDeviceType.fromString.
            arguments = Bundle().apply { putString(ARG_DEVICE_TYPE, deviceType.toQueryString()) }
        }
    }
}
