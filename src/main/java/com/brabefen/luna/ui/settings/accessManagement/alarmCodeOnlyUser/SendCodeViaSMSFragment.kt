/*
 * Lets the user either send the alarm code from the navigation arguments to a phone number by SMS,
 * or skip sending and run a house sync instead. The number field is reformatted on every edit, and
 * both send controls are enabled only while that formatting produces a value. The selected country
 * code lives in one mutable holder that both the text watcher and the country picker listener read
 * and write, so the next edit after a new country is picked is formatted with that country.
 * Sending, skipping after the sync ends, and pressing back each finish the host activity.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.databinding.FragmentSendCodeViaSmsBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.phone.Country
import com.brabefen.luna.utils.phone.CountryPicker
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import org.slf4j.LoggerFactory

class SendCodeViaSMSFragment : BaseFragment() {

    companion object {
        val LOG = LoggerFactory.getLogger(SendCodeViaSMSFragment::class.java)
    }

    private val navArgs: SendCodeViaSMSFragmentArgs by navArgs()

    lateinit var binding: FragmentSendCodeViaSmsBinding
    /**
     * Holds the formatted number, or null when the current entry could not be formatted; the SMS
     * recipient is built from it.
     */
    var phoneNumber: String ?= null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentSendCodeViaSmsBinding.inflate(inflater, container, false)
        // A shared mutable cell captured by the text watcher and the picker listener, so the
        // country picked in the picker is the one used by the next formatting call. It starts with
        // the device locale's default country.
        val countryCode: Ref.ObjectRef<String> = Ref.ObjectRef()
        countryCode.element = BrabeFenUtils.getLocaleDefaultCountry(requireContext())
        binding.apply {
            // Nothing has been entered yet, so sending starts disabled until the first edit
            // formats successfully.
            sendCodeContainer.isEnabled = false
            sendCodeButtton.isEnabled = false

            createContactPhoneContainerCountryCodeText.setText(BrabeFenUtils.getPrefixCodeForCountryCode(countryCode.element))

            createContactPhoneContainerPhoneEntry.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Cleared before formatting so that an exception leaves it null, which then
                    // disables both send controls below.
                    this@SendCodeViaSMSFragment.phoneNumber = null
                    try {
                        this@SendCodeViaSMSFragment.phoneNumber =
                            BrabeFenUtils.formatPhoneNumberToBrabeFen(createContactPhoneContainerPhoneEntry.text.toString(), countryCode.element)
                    } catch (exception: Exception) {
                        LOG.error("Invalid phone number", exception)
                    }

                    // The container and the button are kept in step, so either one is usable only
                    // for a valid number.
                    sendCodeContainer.isEnabled = this@SendCodeViaSMSFragment.phoneNumber != null
                    sendCodeButtton.isEnabled = this@SendCodeViaSMSFragment.phoneNumber != null
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            // request the ime transitions to use the next button.
            createContactPhoneContainerPhoneEntry.setImeActionLabel(getString(R.string.exact_ime_next), KeyEvent.KEYCODE_ENTER)
            createContactPhoneContainerCountryCodeContainer.setOnClickListener { view: View? ->
                val countryPicker = CountryPicker.newInstance(getString(R.string.create_contact_country_code_picker_title), true)
                val list = arrayListOf<Country>()
                list.addAll(CountryPicker.getAllCountries(requireActivity(), true))
                list.sortWith { lhs, rhs -> lhs.name.compareTo(rhs.name) }
                // Stores the picked country's code in the shared cell, shows its dialing prefix
                // and closes the picker.
                countryPicker.setListener { code: Country ->
                    LOG.debug("User selected country")
                    val selectedCode = code.code
                    countryCode.element = selectedCode
                    createContactPhoneContainerCountryCodeText.setText(BrabeFenUtils.getPrefixCodeForCountryCode(selectedCode))
                    countryPicker.dismiss()
                }
                countryPicker.show(requireActivity().supportFragmentManager, "COUNTRY PICKER")
            }

            sendCodeContainer.setOnClickListener {
                // The pin from the navigation arguments is formatted into the share text.
                val message = resources.getString(R.string.send_code_share, navArgs.pin)
                // An smsto: URI addresses the formatted number, and the sms_body extra prefills
                // the message in the SMS app that handles it.
                val smsIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("smsto:$phoneNumber")
                ).apply {
                    putExtra("sms_body", message)
                }
                startActivity(smsIntent)
                // The activity finishes right after handing off to the SMS app, so the user does
                // not come back to this screen.
                requireActivity().finish()
            }

            skipSendCodeContainer.setOnClickListener {
                // Both skip controls are disabled and progress is shown so that repeated taps
                // cannot start more syncs while one runs.
                skipSendCodeContainer.isEnabled = false
                skipSendCodeButton.isEnabled = false
                progressView.visibility = View.VISIBLE
                val observer = object : SingleObserver<Boolean> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    // Success and failure end the same way: the activity finishes and only the log
                    // message differs.
                    override fun onSuccess(value: Boolean) {
                        activity?.finish()
                        LOG.debug("House Sync Completed")
                    }

                    override fun onError(e: Throwable) {
                        activity?.finish()
                        LOG.debug("House Sync failed")
                    }
                }

                // Syncs the house whose id came in the navigation arguments; the observer above is
                // the only thing that closes the screen on this path.
                DatabaseSyncProxy.performHouseSync(requireContext(), navArgs.houseId).subscribe(observer)
            }

            // handle back button press
            requireActivity().onBackPressedDispatcher.addCallback(
                this@SendCodeViaSMSFragment.viewLifecycleOwner
            ) {
                // Back finishes the whole activity instead of popping this fragment. Because the
                // callback is tied to the view lifecycle owner, it is removed when the view is
                // destroyed.
                requireActivity().finish()
            }
        }
        return binding.root
    }
}
