package com.brabefen.luna.alarms.hub_setup.internet_connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The hub's Ethernet cable: once it is plugged in, the setup goes back to the choice of the hub's connection, which
 * reads the hub again and goes on when it is online.
 */
@AndroidEntryPoint
class ConnectEthernetCableFragment : Fragment() {

    /**
     * Scoped to the activity, so it holds the same setup data (serial, device resources) that the
     * other setup fragments work with, rather than a fresh copy.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    /**
     * Builds the UI in a ComposeView instead of inflating a layout, so the fragment only turns
     * screen callbacks into navigation and help calls.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // Continuing performs no check of its own; it simply returns to the previous
                // destination. The serial is read when troubleshooting is tapped. If mainImageUrls
                // or its productImage is null, an empty string is passed.
                ConnectEthernetCableScreen(
                    navigateBack = { findNavController().popBackStack() },
                    onContinue = { findNavController().popBackStack() },
                    onTroubleShoot = {
                        AlarmCmsLauncher.launchCmsContent(requireContext(), setupDataViewModel.alarmSetupData.serial, CmsType.TROUBLESHOOT)
                    },
                    productImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                )
            }
        }
}

/**
 * Holds no state; every action comes from the caller's lambdas.
 */
@Composable
fun ConnectEthernetCableScreen(
    navigateBack: () -> Unit,
    onContinue: () -> Unit,
    onTroubleShoot: () -> Unit,
    productImageUrl: String
) {
    MainTheme {
        // The surface fills the whole window.
        Surface(Modifier.fillMaxSize()) {
            renderScaffold(navigateBack, productImageUrl, onContinue, onTroubleShoot)
        }
    }
}

@Composable
private fun renderScaffold(
    navigateBack: () -> Unit,
    productImageUrl: String,
    onContinue: () -> Unit,
    onTroubleShoot: () -> Unit
) {
    // The scaffold hands its content padding values so the body can be kept clear of the top bar.
    Scaffold(
        topBar = { renderTopBar(navigateBack) },
        content = { paddingValues ->
            renderScreenContent(
                paddingValues = paddingValues,
                productImageUrl = productImageUrl,
                onContinue = onContinue,
                onTroubleShoot = onTroubleShoot
            )
        }
    )
}

@Composable
private fun renderTopBar(navigateBack: () -> Unit) {
    // The left-arrow start icon triggers navigateBack, the same action as the fragment's back
    // navigation.
    PelneTroTopBar(
        title = stringResource(id = R.string.connect_to_internet),
        startIcon = Icons.ARROW_LEFT.resId,
        onNavClick = navigateBack
    )
}

@Composable
private fun renderScreenContent(
    paddingValues: PaddingValues,
    productImageUrl: String,
    onContinue: () -> Unit,
    onTroubleShoot: () -> Unit
) {
    // The scaffold padding is applied before fillMaxSize, so the layout fills only the area left
    // inside those insets.
    ConstraintLayout(modifier = Modifier
        .padding(paddingValues)
        .fillMaxSize()) {

        // The three references are destructured by position, so their order must match the names
        // used in the constrainAs calls below.
        val (text, image, dockSection) = createRefs()

        ProductImage(modifier = Modifier.constrainAs(image) {
            top.linkTo(parent.top)
        }, url = productImageUrl)

        PelneTroParagraphMediumText(
            text = stringResource(id = R.string.connect_smart_device),
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .constrainAs(text) {
                    // The text hangs off the image's bottom edge, so it moves down as the image
                    // gets taller. Its padding comes before constrainAs, so the spacing is inside
                    // the constrained box.
                    top.linkTo(image.bottom)
                })

        PelneTroDoubleButtonDock(
            modifier = Modifier.constrainAs(dockSection) {
                // The dock is anchored only to the parent's bottom, with no link to the text above
                // it.
                bottom.linkTo(parent.bottom)
            },
            primaryButton = {
                PelneTroPrimaryButton(
                    text = stringResource(id = R.string.i_have_connected),
                    onClick = onContinue
                )
            }, secondaryButton = {
                PelneTroTertiaryButton(text = stringResource(id = R.string.troubleshooting),
                    onClick = onTroubleShoot)
            }
        )
    }
}
