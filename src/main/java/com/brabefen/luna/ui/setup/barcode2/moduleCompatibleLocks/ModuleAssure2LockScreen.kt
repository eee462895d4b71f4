/*
 * Shows a setup screen for a module lock: a product image looked up by the given serial number, an
 * explanatory paragraph and a scan button docked at the bottom. A Hilt view model built with the
 * serial number supplies a LiveData result, which is observed as Compose state so the image
 * appears once loading succeeds. Navigation and scanning are left to the caller's callbacks.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.R
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ModuleAssure2LockScreen(
    moduleSerialNumber: String,
    onNavigateBack: () -> Unit,
    onScanQRClicked: () -> Unit,
    howToInstallModuleClicked: () -> Unit,
) {
    // Hilt builds the view model through its assisted factory, passing the serial number; the
    // current view model store owner keeps the instance, so recompositions reuse it rather than
    // calling the factory again.
    val viewModel: DeviceResourceViewModel = hiltViewModel(
        creationCallback = { factory: DeviceResourceViewModelFactory ->
            factory.create(
                serialNumber = moduleSerialNumber
            )
        },

        )

    val deviceResourceLiveData = viewModel.getResourceBySerial(moduleSerialNumber)
    // The state value is null until the LiveData first emits, which is why the branch below
    // handles null.
    val deviceResource = deviceResourceLiveData.observeAsState()

    MainTheme {
        Surface {
            Scaffold(topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.assure_lock_installed),
                    startIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = onNavigateBack,
                    endIcon = Icons.XMARK.resId,
                    onTrailingClick = onNavigateBack
                )
            }) { innerPadding ->
                Column(
                    modifier = Modifier.padding(
                        innerPadding
                    )
                ) {
                    // Only Success draws anything here; Processing, Failure and null leave the
                    // image slot empty, while the paragraph below is shown in every case.
                    when (val result = deviceResource.value) {
                        is ViewModelResult.Success -> {
                            // A missing image URL still shows the image slot, with an empty URL
                            val imageUrl = result.value.mainImageUrls?.productImage ?: ""
                            ProductImage(productImage = imageUrl)
                        }

                        is ViewModelResult.Failure -> {
                            // The error is only logged; the screen shows no error message.
                            Log.e("Device Resource Error ", "${result.error}")
                        }

                        is ViewModelResult.Processing -> {

                        }

                        null -> {

                        }
                    }

                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(R.string.will_it_work_with_assure_2)
                    )

                }

                // Filling the full height of the scaffold content lets the button dock be linked
                // to the parent's bottom edge; this layout does not apply innerPadding.
                ConstraintLayout(Modifier.fillMaxHeight()) {
                    PelneTroButtonDock(
                        modifier = Modifier
                            .constrainAs(createRef()) { bottom.linkTo(parent.bottom) }) {
                        // Tapping the button hands control to the caller through onScanQRClicked.
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.single_scan),
                            onClick = onScanQRClicked
                        )
                    }
                }
            }
        }
    }
}
