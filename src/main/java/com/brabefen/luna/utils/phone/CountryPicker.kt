/*
 * A dialog fragment that lists the supported countries sorted by name and reports the tapped one
 * to a listener. Its title and whether labels carry the dialling code travel in the arguments
 * bundle that newInstance builds, so they survive the fragment being recreated. The listener and
 * the preselected code live only in fields. The list is rebuilt from CountryCodeUtils on every
 * onCreateDialog.
 */
package com.brabefen.luna.utils.phone

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A dialog listing the countries by name (with their dialling codes when [setShowCountryCode] is on); the one
 * picked goes to the listener, which dismisses the dialog.
 */
class CountryPicker : DialogFragment() {

    fun interface CountryPickerListener {
        fun onSelectCountry(country: Country)
    }

    companion object {
        private const val TITLE = "title"
        private const val SHOW_COUNTRY_CODE = "showCountryCode"

        fun newInstance(title: String, showCountryCode: Boolean): CountryPicker = CountryPicker().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putBoolean(SHOW_COUNTRY_CODE, showCountryCode)
            }
        }

        /** The countries of the app's list, only those it supports when [onlySupported]. */
        @JvmStatic
        fun getAllCountries(context: Context, onlySupported: Boolean): List<Country> =
            CountryCodeUtils.getAllCounties(context, onlySupported).map { Country(it.code, it.name, it.dialCode) }
    }

    private var listener: CountryPickerListener? = null
    private var selectedCountryCode: String? = null

    fun setListener(listener: CountryPickerListener) {
        this.listener = listener
    }

    fun setShowCountryCode(show: Boolean) {
        // Writes into the existing arguments, so the picker must come from newInstance (or
        // otherwise have arguments) first, because requireArguments throws without them. The
        // change is read at the next onCreateDialog.
        requireArguments().putBoolean(SHOW_COUNTRY_CODE, show)
    }

    /** The country checked when the list opens. */
    fun setSelectedCountry(code: String?) {
        selectedCountryCode = code
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only supported countries are listed. The row index passed to the click handler indexes
        // this same sorted list.
        val countries = getAllCountries(requireContext(), true).sortedBy { it.name }
        val showCode = requireArguments().getBoolean(SHOW_COUNTRY_CODE)
        val labels = countries.map { if (showCode) "${it.name} (${it.dialCode})" else it.name }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, labels)
        // indexOfFirst gives -1 when the selected code is null or not in the list, and the dialog
        // then starts with no row checked.
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(TITLE))
            .setSingleChoiceItems(adapter, countries.indexOfFirst { it.code == selectedCountryCode }) { _, which ->
                listener?.onSelectCountry(countries[which])
            }
            .create()
    }
}
