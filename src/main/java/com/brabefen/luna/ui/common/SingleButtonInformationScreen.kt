/*
 * Builds a full-screen information page with a top bar, a product picture, a block of text, an
 * optional subtitle and one primary button in a bottom dock. Five SingleButtonInformationScreen
 * overloads map different parameter names onto one shape. The first and third build
 * SingleButtonInformationScreenContent directly, and the other three delegate to the first. The
 * first turns its plain message string into a paragraph composable, while the third takes a
 * composable the caller made. SingleButtonInformationScreenContent then lays everything out in a
 * fixed order and replaces any null click handler with a no-op.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign

import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Information screen with image, title, info text, optional subtitle, and a single primary button.
 * @param onCloseClick Invoked when the close icon in the top bar is clicked.
 * @param onBackClick Invoked when the back arrow in the top bar is clicked.
 * @param onPrimaryButtonClick Invoked when the single primary button is clicked.
 * @param centerText When true, the info text and subtitle are centered.
 */
@Composable
fun SingleButtonInformationScreen(
    title: String,
    productImage: (@Composable (Modifier) -> Unit)? = null,
    infoMessage: String = "",
    subtitle: String? = null,
    showCloseIcon: Boolean = false,
    showBackIcon: Boolean = false,
    primaryButtonText: String,
    primaryButtonIcon: Icons? = null,
    centerText: Boolean = false,
    onCloseClick: (() -> Unit)? = {},
    onBackClick: (() -> Unit)? = {},
    onPrimaryButtonClick: (() -> Unit)? = {},
    productImageUrl: String? = null,
    productImageContentScale: ContentScale = ContentScale.Fit,
) {
    // The plain message is wrapped in a paragraph composable that receives whatever modifier the
    // content layout hands it, so in this overload centerText centers both this paragraph and the
    // subtitle. showPrimaryButtonDock is not passed, so its default of true keeps the button dock
    // on screen.
    SingleButtonInformationScreenContent(
        title = title,
        productImage = productImage,
        informationText =
            { paragraphModifier ->
                PelneTroParagraphMediumText(
                    modifier = paragraphModifier,
                    text = infoMessage,
                    textAlign = if (centerText) TextAlign.Center else null,
                )
            },
        showCloseIcon = showCloseIcon,
        showBackIcon = showBackIcon,
        primaryButtonText = primaryButtonText,
        primaryButtonIcon = primaryButtonIcon,
        subtitle = subtitle,
        centerText = centerText,
        onCloseClick = onCloseClick,
        onBackClick = onBackClick,
        onPrimaryButtonClick = onPrimaryButtonClick,
        productImageUrl = productImageUrl,
        productImageContentScale = productImageContentScale,
    )
}

/** The same screen, as callers that name the picture [image] and the text [body] give it. */
@Composable
fun SingleButtonInformationScreen(
    title: String,
    image: @Composable (Modifier) -> Unit,
    body: String,
    showBackIcon: Boolean = false,
    primaryButtonText: String,
    onBackClick: (() -> Unit)? = {},
    onPrimaryButtonClick: (() -> Unit)? = {},
) = SingleButtonInformationScreen(
    title = title,
    productImage = image,
    infoMessage = body,
    showBackIcon = showBackIcon,
    primaryButtonText = primaryButtonText,
    onBackClick = onBackClick,
    onPrimaryButtonClick = onPrimaryButtonClick,
)

/**
 * Overload accepting a custom [information] composable.
 * @param showCloseIcon When true, shows close icon in top bar.
 * @param showBackIcon When true, shows back arrow in top bar.
 * @param centerText When true, the subtitle is centered; pass centered body text via [information].
 */
@Composable
fun SingleButtonInformationScreen(
    title: String,
    productImage: (@Composable (Modifier) -> Unit)? = null,
    information: @Composable (Modifier) -> Unit,
    subtitle: String? = null,
    showCloseIcon: Boolean = false,
    showBackIcon: Boolean = false,
    primaryButtonText: String,
    centerText: Boolean = false,
    onCloseClick: (() -> Unit)? = {},
    onBackClick: (() -> Unit)? = {},
    onPrimaryButtonClick: (() -> Unit)? = {},
    productImageUrl: String? = null,
    productImageContentScale: ContentScale = ContentScale.Fit,
) {
    // The caller's composable is forwarded the same content modifier, so it gets the full width
    // and side padding. centerText reaches only the subtitle, and no primaryButtonIcon is passed,
    // so the button has no icon in this form.
    SingleButtonInformationScreenContent(
        title = title,
        productImage = productImage,
        informationText = { paragraphModifier -> information(paragraphModifier) },
        showCloseIcon = showCloseIcon,
        showBackIcon = showBackIcon,
        primaryButtonText = primaryButtonText,
        subtitle = subtitle,
        centerText = centerText,
        onCloseClick = onCloseClick,
        onBackClick = onBackClick,
        onPrimaryButtonClick = onPrimaryButtonClick,
        productImageUrl = productImageUrl,
        productImageContentScale = productImageContentScale,
    )
}

/**
 * A heading line ([headingDescriptionText]) over the [bodyText]; the back arrow runs [onClickBottomButton], the
 * primary button [onMainButtonClicked].
 */
@Composable
fun SingleButtonInformationScreen(
    title: String,
    headingDescriptionText: String,
    bodyText: String,
    primaryButtonText: String,
    productImageUrl: String? = null,
    onClickBottomButton: () -> Unit,
    onMainButtonClicked: () -> Unit,
) = SingleButtonInformationScreen(
    title = title,
    infoMessage = headingDescriptionText,
    subtitle = bodyText,
    showBackIcon = true,
    primaryButtonText = primaryButtonText,
    onBackClick = onClickBottomButton,
    onPrimaryButtonClick = onMainButtonClicked,
    productImageUrl = productImageUrl,
)

/**
 * The form the Wi-Fi setup screens call: [page] is the message, [content] the button's text and
 * [imageModel] the product image's address; [isQuitButtonVisible] shows the close icon, which runs
 * [onQuitClick]. [isConnector] marks a screen about a device's connection; it looks the same.
 */
@Composable
fun SingleButtonInformationScreen(
    title: String,
    page: String,
    content: String,
    imageModel: String?,
    onActionClick: () -> Unit,
    isQuitButtonVisible: Boolean = false,
    onQuitClick: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") isConnector: Boolean = false,
) {
    // Only the message, button text, image address, close flag and both handlers are passed on.
    // isConnector goes nowhere, no subtitle is set, and showBackIcon keeps its false default, so
    // this form never shows a back arrow.
    SingleButtonInformationScreen(
        title = title,
        infoMessage = page,
        showCloseIcon = isQuitButtonVisible,
        primaryButtonText = content,
        onCloseClick = onQuitClick,
        onPrimaryButtonClick = onActionClick,
        productImageUrl = imageModel,
    )
}

/**
 * Shared layout behind every overload. productImageContentScale has no default, so each caller
 * must pass it; the public overloads hand on ContentScale.Fit unless the caller chooses another
 * scale.
 */
@Composable
fun SingleButtonInformationScreenContent(
    title: String,
    productImage: (@Composable (Modifier) -> Unit)? = null,
    informationText: @Composable (Modifier) -> Unit,
    showCloseIcon: Boolean = false,
    showBackIcon: Boolean = false,
    showPrimaryButtonDock: Boolean = true,
    primaryButtonText: String? = null,
    primaryButtonIcon: Icons? = null,
    subtitle: String? = null,
    centerText: Boolean = false,
    onCloseClick: (() -> Unit)? = {},
    onBackClick: (() -> Unit)? = {},
    onPrimaryButtonClick: (() -> Unit)? = {},
    productImageUrl: String? = null,
    productImageContentScale: ContentScale,
) {
    // Everything, including the MainTheme.dimens spacing read in the column below, is drawn inside
    // MainTheme.
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The Scaffold places the top bar and the dock, and its contentPadding is applied to
            // the column so the picture and text are not drawn under either bar. Each top-bar icon
            // appears only when its flag is true. A null onBackClick or onCloseClick becomes an
            // empty lambda, so the top bar always receives a handler.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        navIcon = if (showBackIcon) com.pelnetro.design.theme.Icons.ARROW_LEFT.resId else null,
                        onNavClick = onBackClick ?: {},
                        trailingIcon = if (showCloseIcon) com.pelnetro.design.theme.Icons.XMARK.resId else null,
                        onTrailingClick = onCloseClick ?: {},
                    )
                },
                bottomBar = {
                    if (showPrimaryButtonDock) {
                        // The dock is left out entirely when showPrimaryButtonDock is false. None
                        // of the overloads in this file set that flag, so all of them show the
                        // dock.
                        PelneTroButtonDock {
                            // A null onPrimaryButtonClick is replaced by a no-op, so the button
                            // stays on screen but does nothing when tapped.
                            PelneTroPrimaryButton(
                                text = primaryButtonText,
                                icon = primaryButtonIcon,
                                onClick = onPrimaryButtonClick ?: {},
                            )
                        }
                    }
                },
            ) { contentPadding ->
                Column(
                    modifier = Modifier
                        .padding(contentPadding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A caller-made productImage takes precedence, and productImageUrl is then
                    // ignored; ProductImage is used only when productImage is null. For example,
                    // the fifth overload never passes productImage, so its imageModel address
                    // reaches ProductImage.
                    if (productImage == null) {
                        ProductImage(
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            imageUrl = productImageUrl,
                            scale = productImageContentScale,
                        )
                    } else {
                        // The caller's image is given a modifier that centers it horizontally, as
                        // ProductImage is, even though the column aligns its other children to the
                        // start.
                        productImage(
                            Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                    // One modifier is built here and shared by the information text and the
                    // subtitle. It gives both the full width minus spacing16 on each side, so the
                    // two line up with each other, while the image gets none of this padding.
                    val contentModifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = MainTheme.dimens.spacing16)
                    // The information slot is drawn in every case, between the image and the
                    // subtitle. The column's spacedBy arrangement puts spacing16 between each
                    // neighbouring pair.
                    informationText(contentModifier)
                    // A null subtitle drops this paragraph and the gap before it. For example, the
                    // fourth overload passes bodyText here, so its column reads: image, heading
                    // line, then body text.
                    if (subtitle != null) {
                        // Here centerText centers only this paragraph; the information slot
                        // handles its own alignment.
                        PelneTroParagraphMediumText(
                            modifier = contentModifier,
                            text = subtitle,
                            textAlign = if (centerText) TextAlign.Center else null,
                        )
                    }
                }
            }
        }
    }
}
