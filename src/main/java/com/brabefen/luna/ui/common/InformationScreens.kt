package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/** The text style of an information screen's message. */
enum class InfoMessageStyle {
    PARAGRAPH,
    LABEL_MEDIUM,
    HEADER_SMALL
}

@Composable
private fun InfoMessage(text: String, style: InfoMessageStyle) {
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = MainTheme.dimens.spacing16)
    when (style) {
        InfoMessageStyle.PARAGRAPH -> PelneTroParagraphMediumText(modifier = modifier, text = text, textAlign = TextAlign.Center)
        InfoMessageStyle.LABEL_MEDIUM -> PelneTroLabelMediumText(modifier = modifier, text = text, textAlign = TextAlign.Center)
        InfoMessageStyle.HEADER_SMALL -> PelneTroHeaderSmallText(modifier = modifier, text = text, textAlign = TextAlign.Center)
    }
}

/**
 * An information screen: a top bar (back arrow when onNavigateBack is given, a close mark when onClose is, else a help mark when onMoreInfo is), the content or else the product
 * image, the message, and a dock with the primary button (when it has a label) and the secondary one (when shown).
 * With showLunaInfoHeader the title heads the body instead of the top bar.
 */
@Composable
fun DynamicButtonInformationScreen(
    modifier: Modifier = Modifier,
    title: String,
    content: @Composable (() -> Unit)? = null,
    infoMessage: String,
    subtitle: String? = null,
    showLunaInfoHeader: Boolean = false,
    showSecondaryButton: Boolean = false,
    shouldShowBottomBar: Boolean = true,
    onPrimaryButtonClick: () -> Unit = {},
    onSecondaryButtonClick: () -> Unit = {},
    primaryButtonText: String? = null,
    secondaryButtonText: String? = null,
    primaryButtonEnabled: Boolean = true,
    contentScale: ContentScale = ContentScale.Fit,
    showContentDescription: Boolean = false,
    imageUrl: String? = null,
    infoMessageStyle: InfoMessageStyle = InfoMessageStyle.PARAGRAPH,
    onNavigateBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onMoreInfo: (() -> Unit)? = null,
) {
    Scaffold(
        modifier = modifier,
        topBar = {
            PelneTroTopBar(
                title = if (showLunaInfoHeader) "" else title,
                navIcon = onNavigateBack?.let { Icons.ARROW_LEFT.resId },
                onNavClick = onNavigateBack ?: {},
                trailingIcon = onClose?.let { Icons.XMARK.resId } ?: onMoreInfo?.let { Icons.QUESTION_MARK_CIRCLE.resId },
                onTrailingClick = onClose ?: onMoreInfo ?: {},
            )
        },
        bottomBar = {
            if (shouldShowBottomBar && (primaryButtonText != null || showSecondaryButton)) {
                PelneTroDoubleButtonDock(
                    primaryButton = primaryButtonText?.let {
                        { PelneTroPrimaryButton(text = it, enabled = primaryButtonEnabled, onClick = onPrimaryButtonClick) }
                    },
                    secondaryButton = if (showSecondaryButton) {
                        { PelneTroSecondaryButton(text = secondaryButtonText, onClick = onSecondaryButtonClick) }
                    } else null,
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            if (showLunaInfoHeader) {
                PelneTroHeaderMediumText(modifier = Modifier.padding(MainTheme.dimens.spacing16), text = title)
            }
            if (content != null) {
                content()
            } else {
                ProductImage(
                    modifier = if (showContentDescription) Modifier.semantics { contentDescription = infoMessage } else Modifier,
                    imageUrl = imageUrl,
                    scale = contentScale,
                )
            }
            PelneTroVerticalSpacer16()
            InfoMessage(infoMessage, infoMessageStyle)
            subtitle?.let {
                PelneTroVerticalSpacer16()
                InfoMessage(it, InfoMessageStyle.PARAGRAPH)
            }
        }
    }
}

/**
 * An information screen with side buttons: the right one carries the given title and leads, the left one quits;
 * each shows when its flag is set, and the top bar's arrow closes the screen.
 */
@Composable
fun DynamicButtonInformationScreen(
    titleText: String,
    descriptionText: String,
    isLeftSideButtonVisible: Boolean,
    isRightSideButtonVisible: Boolean,
    rightSideButtonTitle: String,
    deviceImage: String?,
    onLeftSideButtonClicked: () -> Unit,
    onRightSideButtonClicked: () -> Unit,
    onCloseButtonClicked: () -> Unit,
) = DynamicButtonInformationScreen(
    title = titleText,
    infoMessage = descriptionText,
    showSecondaryButton = isLeftSideButtonVisible,
    onPrimaryButtonClick = onRightSideButtonClicked,
    onSecondaryButtonClick = onLeftSideButtonClicked,
    primaryButtonText = rightSideButtonTitle.takeIf { isRightSideButtonVisible },
    secondaryButtonText = stringResource(R.string.button_quit),
    imageUrl = deviceImage,
    onNavigateBack = onCloseButtonClicked,
)

/**
 * A screen with a scrolling body given by the caller, a back arrow, and a dock with the primary button and, when
 * it has a label, the secondary one.
 */
@Composable
fun DynamicButtonDynamicBodyScreen(
    modifier: Modifier = Modifier,
    title: String,
    primaryButtonText: String,
    primaryButtonEnabled: Boolean = true,
    secondaryButtonText: String? = null,
    onNavigateBack: () -> Unit = {},
    onPrimaryButton: () -> Unit = {},
    onSecondaryButton: () -> Unit = {},
    body: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        modifier = modifier,
        topBar = { PelneTroTopBar(title = title, navIcon = Icons.ARROW_LEFT.resId, onNavClick = onNavigateBack) },
        bottomBar = {
            PelneTroDoubleButtonDock(
                primaryButton = { PelneTroPrimaryButton(text = primaryButtonText, enabled = primaryButtonEnabled, onClick = onPrimaryButton) },
                secondaryButton = secondaryButtonText?.let { { PelneTroSecondaryButton(text = it, onClick = onSecondaryButton) } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            content = body,
        )
    }
}

/**
 * An information screen with two buttons: the product image, the message, and a dock with the primary and the
 * secondary button.
 */
@Composable
fun DoubleButtonInformationScreen(
    modifier: Modifier = Modifier,
    title: String,
    message: String,
    productImageUrl: String? = null,
    primaryButtonText: String,
    secondaryButtonText: String,
    onPrimaryButtonClick: () -> Unit = {},
    onSecondaryButtonClick: () -> Unit = {},
    onNavigateBack: (() -> Unit)? = null,
    infoTitle: String? = null,
    moreInfoAction: (() -> Unit)? = null,
) = DynamicButtonInformationScreen(
    modifier = modifier,
    title = title,
    infoMessage = message,
    subtitle = infoTitle,
    onMoreInfo = moreInfoAction,
    showSecondaryButton = true,
    onPrimaryButtonClick = onPrimaryButtonClick,
    onSecondaryButtonClick = onSecondaryButtonClick,
    primaryButtonText = primaryButtonText,
    secondaryButtonText = secondaryButtonText,
    imageUrl = productImageUrl,
    onNavigateBack = onNavigateBack,
)

/**
 * The form with its own header item (the product image) above a content title and an optional message;
 * [showBackIcon] and [showCloseIcon] say whether the top bar's arrow and close icon show (both run [onNavigateBack]).
 */
@Composable
fun DoubleButtonInformationScreen(
    modifier: Modifier = Modifier,
    title: String,
    headerColumnItem: @Composable () -> Unit,
    contentTitle: String,
    message: String?,
    showBackIcon: Boolean,
    showCloseIcon: Boolean,
    secondaryButtonText: String,
    primaryButtonText: String,
    onSecondaryButtonClick: () -> Unit = {},
    onPrimaryButtonClick: () -> Unit = {},
    onNavigateBack: (() -> Unit)? = null,
) = DynamicButtonInformationScreen(
    modifier = modifier,
    title = title,
    content = headerColumnItem,
    infoMessage = contentTitle,
    subtitle = message,
    showSecondaryButton = true,
    onPrimaryButtonClick = onPrimaryButtonClick,
    onSecondaryButtonClick = onSecondaryButtonClick,
    primaryButtonText = primaryButtonText,
    secondaryButtonText = secondaryButtonText,
    infoMessageStyle = InfoMessageStyle.HEADER_SMALL,
    onNavigateBack = onNavigateBack.takeIf { showBackIcon },
    onClose = onNavigateBack.takeIf { showCloseIcon },
)
