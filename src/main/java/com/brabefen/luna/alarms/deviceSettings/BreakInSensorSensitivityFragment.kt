/*
 * Lets the user set a break-in sensor's sensitivity on a 1 to 9 slider and saves each chosen value
 * through the shared alarm device settings view model. The fragment casts the current device to
 * BreakInSensor and passes it to BreakInSensorSensitivityScreen. It also supplies a save callback
 * that records the new value in the view model's updated properties and then asks the view model
 * to update the device. The screen explains the levels with partly bold text and labels the slider
 * as low, medium or high through getSensorSensitivityStringResourceId. It shows a positive or a
 * negative banner for each result emitted on the change-saved flow.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import dagger.hilt.android.AndroidEntryPoint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toBreakInSensor
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer48
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

@AndroidEntryPoint
class BreakInSensorSensitivityFragment : Fragment() {

    /**
     * Activity scoped, so currentDevice is the device that was chosen on the system settings list
     * before navigating here.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            val currentDevice = viewModel.currentDevice.collectAsState()
            val currentDeviceProcessingState = viewModel.currentDeviceProcessingState.collectAsState()

            // The modal spinner is shown only while the view model reports Processing.
            if (currentDeviceProcessingState.value is ViewModelResult.Processing) {
                PelneTroProgressSpinnerModal(
                    loadingText = stringResource(id = R.string.saving_settings),
                )
            }

            // The cast assumes the current device is a BreakInSensor and throws a
            // ClassCastException otherwise, so this screen must only be reached for that device
            // type. The new sensitivity reaches the view model through updatedProperties and not
            // through the device object, which is why it is recorded before the update call.
            BreakInSensorSensitivityScreen(
                breakInSensor = currentDevice.value as BreakInSensor,
                onNavigateBack = ::goBack,
                saveNewValue = { newSensitivity ->
                    // Record the new sensitivity in the updated properties
                    viewModel.updatedProperties.addProperty("sensitivity", newSensitivity)
                    // Save the device with the updated sensitivity
                    viewModel.updateAlarmDevice(device = currentDevice.value)
                },
                changeSavedFlow = viewModel.changeSavedSuccessfully,
                bannerColor = requireActivity().window.statusBarColor
            )
        }
        return composeView
    }

    fun goBack() {
        // Returns to the previous screen in the navigation graph instead of ending the activity.
        findNavController().popBackStack()
    }
}

@Composable
fun BreakInSensorSensitivityScreen(
    breakInSensor: BreakInSensor,
    onNavigateBack: () -> Unit,
    saveNewValue: (Int) -> Unit,
    changeSavedFlow: SharedFlow<Boolean>,
    bannerColor: Int
) {
    // Flags for the positive and the negative banner. Both start hidden and are reset together
    // when the slider asks to dismiss the banners.
    var firstCopyBannerShown by remember { mutableStateOf(false) }
    var secondCopyBannerShown by remember { mutableStateOf(false) }

    // Each emitted result shows either the positive or the negative banner
    LaunchedEffect(Unit) {
        // collectLatest keeps collecting while the screen is composed, so every later save raises
        // a banner too. A success followed by a failure can leave both flags true until they are
        // dismissed.
        changeSavedFlow.collectLatest {
            if (it) {
                firstCopyBannerShown = true
            } else {
                secondCopyBannerShown = true
            }
        }
    }

    // Remembered without a key, so it starts from the sensor's sensitivity on first composition
    // and after that changes only through the slider callback.
    val sensitivityValue = remember { mutableIntStateOf(breakInSensor.sensitivity) }
    val labelOne = stringResource(R.string.breakin_sensor_sensitivity_label_1)
    val boldValue = stringResource(R.string.device_settings_medium).lowercase()
    val multiPartTextLabelOne = stringResource(R.string.breakin_sensor_sensitivity_label_2)
    val boldValue2 = stringResource(R.string.device_settings_high).lowercase()
    val multiPartTextLabel2 = stringResource(R.string.breakin_sensor_sensitivity_label_4)
    // Built as label one, a bold " medium ", label two, a bold " high ", then label four. The bold
    // words are lowercased copies of the level strings, and the spaces around them sit inside the
    // bold spans.
    val multiPartText = buildAnnotatedString {
        append(labelOne)
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(" $boldValue ")
        }
        append(multiPartTextLabelOne)
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(" $boldValue2 ")
        }
        append(multiPartTextLabel2)
    }

    // Used to format the slider's right label from inside its callback.
    val context = LocalContext.current
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(R.string.breakin_sensor_sensitivity),
                            backIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = onNavigateBack
                        )
                    },
                    content = { paddingValues ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(paddingValues)
                                .padding(horizontal = MainTheme.dimens.spacing16),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            PelneTroVerticalSpacer16()
                            PelneTroParagraphMediumText(text = multiPartText)
                            PelneTroVerticalSpacer48()
                            // The slider starts at the sensor's stored value and moves in steps of
                            // 1 from 1 to 9. Its right label formats the level string with the
                            // number, so 5 shows the medium string filled with 5. Each value the
                            // slider sets is stored and saved at once, so each committed value
                            // triggers one save.
                            DiscreteSettingSlider(
                                modifier = Modifier,
                                value = breakInSensor.sensitivity,
                                stepSize = 1,
                                range = 1..9,
                                label = stringResource(R.string.alarm_sensor_settings_header_sensitivity_level),
                                onCreateRightLabel = {
                                    val result =
                                        getSensorSensitivityStringResourceId(sensorSensitivity = it)
                                    context.getString(result, it)
                                },
                                onNewIntValueSet = {
                                    sensitivityValue.intValue = it
                                    saveNewValue(sensitivityValue.intValue)
                                },
                                onDismissBanners = {
                                    firstCopyBannerShown = false
                                    secondCopyBannerShown = false
                                }
                            )
                        }
                    }
                )
                // Both banners hide themselves automatically and write the dismissed state back
                // through onDismiss.
                PelneTroPositiveBanner(
                    title = stringResource(R.string.alarm_sensor_settings_sensitivity_saved_title),
                    isVisible = firstCopyBannerShown,
                    backgroundColor = Color(bannerColor),
                    autoHide = true,
                    onDismiss = {
                        firstCopyBannerShown = it
                    }
                )
                PelneTroNegativeBanner(
                    title = stringResource(R.string.alarm_sensor_settings_sensitivity_saved),
                    isVisible = secondCopyBannerShown,
                    backgroundColor = Color(bannerColor),
                    autoHide = true,
                    showIcon = true,
                    onDismiss = {
                        secondCopyBannerShown = it
                    }
                )
            }
        }
    }
}

/**
 * Maps a sensitivity to its level string. Anything below 4, including 0 or negative values, is
 * low, 4 to 6 is medium, and anything above 6 is high. For example, 3 gives low, 4 gives medium
 * and 7 gives high.
 */
fun getSensorSensitivityStringResourceId(sensorSensitivity: Int): Int {
    return when {
        sensorSensitivity < 4 -> R.string.sensor_sensitivity_level_low
        sensorSensitivity in 4..6 -> R.string.sensor_sensitivity_level_medium
        else -> R.string.sensor_sensitivity_level_high
    }
}

@Composable
@Preview
fun BreakInSensorSensitivityScreenPreview() {
    // The preview uses a mock sensor mapped from its DTO and an empty flow, so no banner appears.
    // It passes colour 0, which Color reads as fully transparent.
    BreakInSensorSensitivityScreen(
        breakInSensor = MockAlarmDevices.breakInSensorDto.toBreakInSensor(),
        onNavigateBack = {},
        saveNewValue = {},
        changeSavedFlow = MutableSharedFlow(),
        bannerColor = 0
    )
}

/**
 * Renders an AnnotatedString so the bold spans built for the label are kept. It uses the
 * paragraphMedium style and, by default, the primary colour, no line limit and clipped overflow.
 */
@Composable
private fun PelneTroParagraphMediumText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    textAlign = textAlign,
    overflow = overflow,
    maxLines = maxLines,
    style = MainTheme.typography.paragraphMedium
)
