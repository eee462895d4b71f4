/*
 * A static explanation page for security areas that uses no view model; its only input is the
 * navigation argument. When isCreateSecurityAreaEnabled is true, it adds a button that leads to
 * naming a new area. Otherwise the page offers only the text and back. SecurityAreaHomeFragment
 * opens it with true from its learn-more action.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** What security areas are; with [SecurityAreasIntroductionFragmentArgs.isCreateSecurityAreaEnabled] it starts a new one. */
@AndroidEntryPoint
class SecurityAreasIntroductionFragment : Fragment() {

    private val args: SecurityAreasIntroductionFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // Back pops this fragment off the navigation back stack instead of going through
                // the activity's back dispatcher, as several other area pages do.
                SecurityAreaPage(
                    title = stringResource(id = R.string.security_areas),
                    onBack = { findNavController().popBackStack() },
                ) {
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.secure_your_home_by_creating_a_security_area)
                    )
                    // The argument is read on each composition; with false, nothing on this page
                    // leads forward.
                    if (args.isCreateSecurityAreaEnabled) {
                        // Goes straight to the naming page, the same destination the home page's
                        // create action opens.
                        PelneTroPrimaryButton(
                            modifier = Modifier.padding(MainTheme.dimens.spacing16),
                            text = stringResource(id = R.string.create_a_security_area),
                            onClick = {
                                findNavController().navigate(SecurityAreasIntroductionFragmentDirections.actionNameSecurityArea())
                            }
                        )
                    }
                }
            }
        }
    }
}
