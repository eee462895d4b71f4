/*
 * Shows the fingerprint registration success screen with two buttons and a product image taken
 * from whichever view model matches the product type. Only one view state is collected: the
 * pandora one when isBioProductType is false, or the bio one when it is true. The image URL comes
 * only from a Success result that holds that model's success state; in every other case it stays
 * null. fromSettings switches the message and the primary button text. The primary button always
 * calls continueSetup, and the secondary button calls onGetHelpClick.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

@Composable
fun RegisterPandoraFingerprintSuccessScreen(
    pandoraViewModel: RegisterPandoraFingerprintViewModel? = null,
    bioViewModel: Register400BioFingerprintViewModel? = null,
    continueSetup: () -> Unit = { },
    onGetHelpClick: () -> Unit,
    fromSettings: Boolean = false,
    blueToothSettingsClick: () -> Unit = {},
    isBioProductType: Boolean = false
) {
    val showPrivacyPermissionsBottomSheet = remember { mutableStateOf(false) }

    // retrieve the image URL, messaging to customer depending if fingerprint
    // registration is from authentication or settings and if it's bio or pandora
    val pandoraViewState = if (!isBioProductType) pandoraViewModel?.viewState?.collectAsState() else null
    val bioViewState = if (isBioProductType) bioViewModel?.viewState?.collectAsState() else null
    // A plain local that is recomputed on every recomposition. Both let blocks may write it, but
    // at most one state is non-null, so at most one of them sets it.
    var productImage: String? = null
    pandoraViewState?.let {
        val pandoraState = pandoraViewState.value
        if (pandoraState is ViewModelResult.Success) {
            val pandoraSuccessState = pandoraState.value
            if (pandoraSuccessState is RegisterPandoraFingerprintViewModel.ViewState.FingerprintRegistrationSuccess) {
                productImage = pandoraSuccessState.productImageUrl
            }
        }
    }
    bioViewState?.let {
        val bioState = bioViewState.value
        if (bioState is ViewModelResult.Success) {
            val bioSuccessState = bioState.value
            if (bioSuccessState is Register400BioFingerprintViewModel.ViewState.ShowFingerprintSuccessScreen) {
                productImage = bioSuccessState.productImageUrl
            }
        }
    }

    // With productImage null, for example while the state is not yet a Success, the screen is
    // still shown, just without a URL.
    DoubleButtonInformationScreen(
        modifier = Modifier,
        title = stringResource(R.string.fingerprint_success_screen_title),
        message = stringResource(if (fromSettings) 2132085295 else 2132086316),
        primaryButtonText = stringResource(if (fromSettings) R.string.button_change_dont_registration_visible else R.string.button_finish_visible),
        secondaryButtonText = stringResource(2132082974),
        onPrimaryButtonClick = continueSetup,
        onSecondaryButtonClick = onGetHelpClick,
        productImageUrl = productImage
    )
}
