/*
 * Collects a name for a new area, checks it against the hub's existing area names on every
 * recomposition, and stores the trimmed name in the shared view model before going on to sensor
 * selection. The field starts from viewModel.newSecurityAreaName, so returning to this page shows
 * the name saved earlier. The error flag, the error text and the button's enabled state are all
 * derived from one trimmed value.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** Names the area being created; a name another area of the hub has is refused. */
@AndroidEntryPoint
class NameSecurityAreaFragment : Fragment() {

    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // Edits stay local until Next is pressed; the view model is not updated while
                // typing.
                var name by remember { mutableStateOf(viewModel.newSecurityAreaName) }
                // Trimmed before the check, so "Hall " is tested as "Hall". This runs on each
                // recomposition, which means after each keystroke.
                val taken = viewModel.containsSecurityAreaName(name.trim())
                SecurityAreaPage(
                    title = stringResource(id = R.string.create_a_security_area),
                    onBack = { findNavController().popBackStack() },
                ) {
                    PelneTroInputField(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        value = name,
                        onValueChange = { name = it },
                        isError = taken,
                    )
                    // The error line appears only while the trimmed name is taken and disappears
                    // as soon as it is not.
                    if (taken) {
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                            text = stringResource(id = R.string.name_already_exists),
                            color = MainTheme.colors.contentNegative,
                        )
                    }
                    // A blank name such as "   " or a taken name keeps the button disabled. The
                    // stored value is trimmed, so it is the same string that passed the check.
                    PelneTroPrimaryButton(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.next),
                        enabled = name.isNotBlank() && !taken,
                        onClick = {
                            viewModel.newSecurityAreaName = name.trim()
                            findNavController().navigate(NameSecurityAreaFragmentDirections.actionSelectSensors())
                        }
                    )
                }
            }
        }
    }
}
