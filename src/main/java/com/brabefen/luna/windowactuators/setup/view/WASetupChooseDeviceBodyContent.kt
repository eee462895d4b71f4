package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.pelnetro.design.theme.Icons

/**
 * Body of the choose-device step, passed to Scaffold as its content so it receives the scaffold
 * padding. It shares showDialogState with the top bar: the bar opens the quit dialog and this
 * class renders and closes it.
 */
class WASetupChooseDeviceBodyContent(
    private val onConfirm: () -> Unit,
    private val devices: List<DeviceDisplayInfo>,
    private val selectedDevice: DeviceDisplayInfo?,
    private val onDeviceSelected: (DeviceDisplayInfo) -> Unit,
    private val onNext: () -> Unit,
    private val onSkip: () -> Unit,
    private val onBack: () -> Unit,
    private val showDialogState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        paddingValues: PaddingValues
    ) {
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
        ) {
            val (
                guideline226dp,
                safeAreaTop,
                titleHeader,
                titleHeaderIcon,
                selectableInfoRowDevice1,
                line,
                selectableInfoRowDevice2,
                disclaimerLine,
                disclaimerIcon,
                safeAreaBottom,
                labelInfoRow,
            ) = createRefs()

            // Guideline positioned by the screen's SAFE_AREA_GUIDELINE value; nothing else in this
            // layout links to it.
            guideline226dp.setExtendedConstraints(
                alignment = WASetupChooseDeviceScreen.SAFE_AREA_GUIDELINE,
            )

            // Fixed-height strip of primary background at the top; the title is placed below it.
            safeAreaTop.setExtendedConstraints(
                top = parent.top,
                start = parent.start,
                end = parent.end,
                height = Dimension.value(SmartTokens.multiAppelloPelneTro.spacing.xxxl),
                backgroundColor = SmartTokens.multiAppelloPelneTro.colors.background.primary,
            )

            TitleHeader(
                title = stringResource(Res.string.luna_append_25_line),
                modifier = Modifier.constrainAs(titleHeader) {
                    top.linkTo(safeAreaTop.bottom, SmartTokens.multiAppelloPelneTro.spacing.xs)
                    start.linkTo(parent.start, SmartTokens.multiAppelloPelneTro.spacing.body)
                    // The title fills its constraints but is capped at the xxxxxl spacing token.
                    width = Dimension.fillToConstraints.constrainWithMax(SmartTokens.multiAppelloPelneTro.spacing.xxxxxl)
                },
            )

            WasDeviceSelectionField(
                isStandard = !SmartTokens.multiAppelloPelneTro.isBrandTemplateEnabled,
                isSecondDevice = false,
                brandName = brandName(),
                selectedDevice = selectedDevice,
                onDeviceSelected = onDeviceSelected,
                devices = devices,
                isError = false,
                canSelectFo = devices.all { deviceDisplayInfo -> deviceDisplayInfo.isFeatureFoAvailable },
                modifier = Modifier.constrainAs(selectableInfoRowDevice1) {
                    top.linkTo(titleHeader.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
            )

            if (SmartTokens.multiAppelloPelneTro.isBrandTemplateEnabled) {
                DefaultDivider(
                    color = SmartTokens.multiAppelloPelneTro.colors.border.default,
                    modifier = Modifier.constrainAs(line) {
                        start.linkTo(parent.start, SmartTokens.multiAppelloPelneTro.spacing.body)
                        end.linkTo(parent.end, SmartTokens.multiAppelloPelneTro.spacing.body)
                        top.linkTo(selectableInfoRowDevice1.bottom, SmartTokens.multiAppelloPelneTro.spacing.body)
                        width = Dimension.fillToConstraints
                    },
                )
            }

            if (SmartTokens.multiAppelloPelneTro.isDisclaimerEnabled) {
                Disclaimer(
                    brandName = brandName(),
                    modifier = Modifier.constrainAs(disclaimerLine) {
                        start.linkTo(parent.start, SmartTokens.multiAppelloPelneTro.spacing.body)
                        end.linkTo(parent.end, SmartTokens.multiAppelloPelneTro.spacing.body)
                        bottom.linkTo(parent.bottom, SmartTokens.multiAppelloPelneTro.spacing.body)
                        width = Dimension.fillToConstraints
                    },
                )
            }

            if (SmartTokens.multiAppelloPelneTro.isDisclaimerIconEnabled) {
                val disclaimerIconTestTag = "disclaimerIconTestTag"
                // Decorative only: disabled with a no-op click and no content description, so it
                // is not announced. The test tag lets UI tests find it.
                DefaultIconButton(
                    onClick = { /* Nothing to do */ },
                    enabled = false,
                    size = Size.Large,
                    icon = Icons.CIRCLE_INFO,
                    iconSize = IconSize.LARGE,
                    iconContentDescription = null,
                    showDisabledIconBackground = SmartTokens.multiAppelloPelneTro.isEnabledIconBackgroundEnabled == true,
                    contentPadding = float16dp,
                    modifier = Modifier.constrainAs(disclaimerIcon) {
                        bottom.linkTo(parent.bottom, SmartTokens.multiAppelloPelneTro.spacing.xxs)
                        start.linkTo(parent.start, SmartTokens.multiAppelloPelneTro.spacing.m)
                    }.testTag(disclaimerIconTestTag)
                )
            }

            // The top anchor must be an element that was actually placed. The checks follow the
            // same flags as the blocks above: disclaimer text, else the icon, else the first
            // device field.
            safeAreaBottom.setExtendedConstraints(
                start = parent.start,
                top = if (SmartTokens.multiAppelloPelneTro.isDisclaimerEnabled) {
                    disclaimerLine.bottom
                } else if (SmartTokens.multiAppelloPelneTro.isDisclaimerIconEnabled) {
                    disclaimerIcon.bottom
                } else {
                    selectableInfoRowDevice1.bottom
                },
                end = parent.end,
                bottom = parent.bottom,
                backgroundColor = SmartTokens.multiAppelloPelneTro.colors.background.primary,
            )

            // Every flavor except IVDK_MIE_APPELLO also gets the label and the second field. The
            // flavor is compared as a string against the enum's toString().
            if (BuildKonfig.flavor != Flavor.IVDK_MIE_APPELLO.toString()) {
                Label(
                    text = stringResource(Res.string.luna_append_004_3),
                    modifier = Modifier.constrainAs(labelInfoRow) {
                        start.linkTo(parent.start, SmartTokens.multiAppelloPelneTro.spacing.body)
                        end.linkTo(parent.end, SmartTokens.multiAppelloPelneTro.spacing.body)
                        top.linkTo(selectableInfoRowDevice1.bottom, SmartTokens.multiAppelloPelneTro.spacing.s)
                        width = Dimension.fillToConstraints
                    },
                )
                WasDeviceSelectionField(
                    isStandard = !SmartTokens.multiAppelloPelneTro.isBrandTemplateEnabled,
                    isSecondDevice = false,
                    brandName = brandName(),
                    selectedDevice = selectedDevice,
                    onDeviceSelected = onDeviceSelected,
                    devices = devices,
                    isError = false,
                    canSelectFo = devices.all { deviceDisplayInfo -> deviceDisplayInfo.isFeatureFoAvailable },
                    modifier = Modifier.constrainAs(selectableInfoRowDevice2) {
                        top.linkTo(labelInfoRow.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    },
                )
            }

            // Nothing else links to the buttons, so inline createRef() calls are enough. Linking
            // both top and bottom to the parent centres each button vertically.
            PrimaryButton(
                label = stringResource(Res.string.luna_append_004_00),
                enabled = true,
                showProgress = false,
                modifier = Modifier.constrainAs(createRef()
                ) {
                    end.linkTo(parent.end)
                    bottom.linkTo(parent.bottom)
                    top.linkTo(parent.top)
                },
                onClick = onNext,
                contentPadding = float16dp,
                icon = null,
            )

            TertiaryButton(
                label = stringResource(Res.string.btn_label_skip_setup_step),
                modifier = Modifier.constrainAs(createRef()
                ) {
                    start.linkTo(parent.start)
                    bottom.linkTo(parent.bottom)
                    top.linkTo(parent.top)
                },
                onClick = onSkip,
            )

            // back
            TertiaryButton(
                label = stringResource(Res.string.btn_label_back),
                modifier = Modifier
                    .constrainAs(createRef()
                    ) {
                        start.linkTo(parent.start)
                        top.linkTo(parent.bottom)
                        bottom.linkTo(parent.bottom)
                    }
                    .semantics {
                        contentDescription = BUTTON_BACK_TAG
                    },
                onClick = onBack,
            )
        }
        // Drawn outside the ConstraintLayout, so the dialog is unaffected by the layout
        // constraints.
        if (showDialogState.value) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onCancel = { showDialogState.value = false },
                onQuit = ::dismissDialogAndConfirm,
            )
        }
    }

    /**
     * Clears the flag before calling onConfirm, so the dialog is already closed when confirmation
     * runs.
     */
    fun dismissDialogAndConfirm() {
        showDialogState.value = false
        onConfirm()
    }
}
