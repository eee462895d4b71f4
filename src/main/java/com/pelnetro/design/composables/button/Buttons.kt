/*
 * Provides the design system's Compose buttons: primary, secondary, tertiary and destructive text
 * buttons, square icon buttons, and a round icon button with an optional caption. Each public
 * composable first resolves its alias parameters and picks ButtonColors. Pressed-aware variants
 * read the pressed state from a remembered MutableInteractionSource and also pass that source down
 * to the button. All of them then delegate to the private BaseButton, which wraps a Material3
 * Button and takes its height, padding, icon size and text style from a ButtonProperty built from
 * the ButtonType. The round button gets its border, background and tint from small helpers keyed
 * on selected, inverted, enabled and pressed.
 */
package com.pelnetro.design.composables.button

import android.annotation.SuppressLint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer4
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Gap between the text and the icon or progress indicator next to it in BaseButton's row; it is
 * applied on whichever side faces the text.
 */
val iconSpacing = 13.dp

/** The size of a round icon button drawn large, e.g. the play button over a camera snapshot. */
private val LARGE_ROUND_BUTTON_SIZE = 64.dp

/**
 * Width shared by every border that getRoundedButtonBorder returns.
 */
private val borderWidth = 2.dp

/**
 * Fills the width by default and falls back to getDestructiveColors only when colors is null. A
 * caller-supplied colors object is used as given, and stroke is passed through unchanged, so null
 * means no border.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroDestructiveButton(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    icon: Icons? = null,
    colors: ButtonColors? = null,
    stroke: BorderStroke? = null,
    type: ButtonType = ButtonType.MEDIUM,
    enabled: Boolean = true,
    onClick: () -> Unit = {}
) {
    // No interactionSource is passed, so BaseButton uses its default source, and the colors do not
    // change on press here.
    BaseButton(
        modifier = modifier,
        type = type,
        text = text,
        colors = colors ?: getDestructiveColors(),
        stroke = stroke,
        enabled = enabled,
        icon = icon,
        onClick = onClick
    )
}

/**
 * Fills the width by default and tints itself from the theme's pressed or unpressed primary
 * colors. It is the only variant that passes a loading flag to BaseButton.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroPrimaryButton(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    icon: Icons? = null,
    type: ButtonType = ButtonType.MEDIUM,
    enabled: Boolean = true,
    // The other names callers give the label and the enabled state.
    title: String? = null, buttonText: String? = null, label: String? = null, content: String? = null, isEnabled: Boolean? = null,
    action: (() -> Unit)? = null,
    // True: a small progress indicator shows before the label.
    isLoading: Boolean = false,
    onClick: () -> Unit = {}
) {
    // The first non-null name wins, in this order. For example, text = null, title = "Save", label
    // = "Ok" shows "Save". If every name is null, the button shows no text.
    val text = text ?: title ?: buttonText ?: label ?: content
    // A non-null isEnabled overrides enabled even when it is false, so isEnabled = false with
    // enabled = true disables the button.
    val enabled = isEnabled ?: enabled
    // A non-null action replaces onClick completely; the two are never both called.
    val onClick = action ?: onClick
    // Remembered so the same source survives recomposition. BaseButton feeds press events into it,
    // and collectIsPressedAsState reads them back here to swap colors.
    val interactionSource = remember { MutableInteractionSource() }

    val isPressed by interactionSource.collectIsPressedAsState()
    val colors = getPrimaryColorsByPress(isPressed)

    BaseButton(
        modifier = modifier,
        type = type,
        text = text,
        colors = colors,
        interactionSource = interactionSource,
        enabled = enabled,
        icon = icon,
        loading = isLoading,
        onClick = onClick
    )
}

/**
 * A square icon-only button that defaults to the theme's 48 spacing width and uses the fixed,
 * press-independent primary colors.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroPrimaryIconButton(
    modifier: Modifier = Modifier.width(MainTheme.dimens.spacing48),
    enabled: Boolean,
    icon: Icons,
    onClick: () -> Unit
) {
    BaseButton(
        modifier = modifier,
        type = ButtonType.ICON,
        colors = getPrimaryColors(),
        enabled = enabled,
        icon = icon,
        onClick = onClick
    )
}

/**
 * A circular icon button with an optional caption underneath. Selected gives the outlined look,
 * and inverted switches to the palette used on inverse backgrounds. When large is true, the button
 * is forced to LARGE_ROUND_BUTTON_SIZE.
 */
@Composable
fun PelneTroRoundIconButton(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    icon: Icons? = null,
    inverted: Boolean = false,
    text: String? = null,
    painter: Painter? = null,
    // The other names callers give the icon, the caption, the enabled state and the outlined (selected) look.
    iconName: Icons? = null, iconButtonToDisplay: Icons? = null, label: String? = null, iconAddOn: String? = null,
    enable: Boolean? = null, outlineButton: Boolean? = null,
    large: Boolean = false,
    onClick: () -> Unit
) {
    // size is appended after the caller's modifier, so a large button ends up 64dp square unless
    // the caller's modifier already fixed a size that wins.
    val modifier = if (large) modifier.size(LARGE_ROUND_BUTTON_SIZE) else modifier
    // An explicit painter beats any Icons value. Among the icon names, icon wins over iconName,
    // which wins over iconButtonToDisplay. If all are null, the button draws no icon.
    val painter = painter ?: (icon ?: iconName ?: iconButtonToDisplay)?.let { painterResource(it.resId) }
    val text = text ?: label ?: iconAddOn
    val enabled = enable ?: enabled
    // A non-null outlineButton overrides selected, in the same way enable overrides enabled on the
    // line above.
    val selected = outlineButton ?: selected
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Border and tint are worked out here from selected, inverted and enabled. The icon is tinted
    // through BaseButton's color parameter, so its tint follows getRoundedButtonIconTint rather
    // than contentColor.
    val stroke = getRoundedButtonBorder(selected, inverted, enabled)
    val iconTint = getRoundedButtonIconTint(enabled, inverted)
    // The disabled container reuses the unpressed background, so a disabled button keeps its
    // resting fill and changes only in border and tint. On an inverted surface, disabled content
    // is contentInversePrimary at 32% alpha.
    val colors = ButtonDefaults.buttonColors(
        containerColor = getRoundedButtonBackground(isPressed, inverted),
        contentColor = MainTheme.colors.contentPrimary,
        disabledContainerColor = getRoundedButtonBackground(false, inverted),
        disabledContentColor =
            if (inverted) MainTheme.colors.contentInversePrimary.copy(alpha = 0.32f) else MainTheme.colors.contentInversePrimary
    )

    // The caption is centred under the button because the column centres its children
    // horizontally.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Passes CircleShape in place of BaseButton's default rounded-corner shape.
        BaseButton(
            modifier = modifier,
            type = ButtonType.ROUND_BUTTON,
            colors = colors,
            stroke = stroke,
            interactionSource = interactionSource,
            shape = CircleShape,
            enabled = enabled,
            color = iconTint,
            painter = painter,
            onClick = onClick
        )

        // Optional caption below the round button
        if (text != null) {
            // The 4dp spacer only appears along with the caption, so a button without text adds no
            // extra height.
            PelneTroVerticalSpacer4()
            // Inverted wins over enabled. An inverted caption always uses contentInversePrimary,
            // even when the button is disabled, while a non-inverted disabled one uses
            // contentDisabled.
            val contentColor =
                if (inverted) MainTheme.colors.contentInversePrimary
                else if (enabled) MainTheme.colors.contentPrimary
                else MainTheme.colors.contentDisabled

            // The caption may wrap to a second line.
            PelneTroLabelMediumText(
                text = text,
                color = contentColor,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * Picks the round button's fill. Non-inverted: contentPrimary at 6% alpha when pressed, otherwise
 * contentInversePrimary. Inverted: contentPrimary at 60% alpha when pressed, otherwise 40%.
 */
@Composable
private fun getRoundedButtonBackground(
    isPressed: Boolean,
    inverted: Boolean
): Color {
    return if (!inverted && isPressed) MainTheme.colors.contentPrimary.copy(alpha = 0.06f)
    else if (inverted && isPressed) MainTheme.colors.contentPrimary.copy(alpha = 0.6f)
    else if (inverted) MainTheme.colors.contentPrimary.copy(alpha = 0.4f)
    else MainTheme.colors.contentInversePrimary
}

/**
 * Returns null (no border) only when the button is inverted and not selected.
 */
@Composable
private fun getRoundedButtonBorder(
    selected: Boolean,
    inverted: Boolean,
    enabled: Boolean
): BorderStroke? {
    // The branches are checked in order. A disabled, non-inverted button always gets the divider
    // border, even if it is selected. A disabled, inverted one falls through to the selected
    // checks. For example, selected = true, inverted = false, enabled = true reaches the
    // contentPrimary branch.
    return if (!enabled && !inverted) BorderStroke(borderWidth, MainTheme.colors.borderDivider)
    else if (!selected && inverted) null
    else if (selected && inverted) BorderStroke(
        borderWidth,
        MainTheme.colors.contentInversePrimary.copy(alpha = 0.8f)
    )
    else if (selected) BorderStroke(borderWidth, MainTheme.colors.contentPrimary)
    else BorderStroke(borderWidth, MainTheme.colors.borderDivider)
}

/**
 * Enabled inverted gives contentInversePrimary; disabled inverted gives the same color at 32%
 * alpha. Enabled non-inverted gives contentPrimary; disabled non-inverted gives contentDisabled.
 */
@Composable
private fun getRoundedButtonIconTint(
    enabled: Boolean,
    inverted: Boolean
): Color {
    return if (enabled && inverted) MainTheme.colors.contentInversePrimary
    else if (!enabled && inverted) MainTheme.colors.contentInversePrimary.copy(alpha = 0.32f)
    else if (enabled) MainTheme.colors.contentPrimary
    else MainTheme.colors.contentDisabled
}

/**
 * Fills the width by default and draws a 1dp border. Both the border color and the button colors
 * follow the pressed state.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroSecondaryButton(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    icon: Icons? = null,
    type: ButtonType = ButtonType.MEDIUM,
    enabled: Boolean = true,
    // The other names callers give the label and the enabled state.
    title: String? = null, buttonText: String? = null, label: String? = null, labelText: String? = null, isEnabled: Boolean? = null,
    leadingIcon: Icons? = null, onButtonClicked: (() -> Unit)? = null,
    onClick: () -> Unit = {}
) {
    // The alias order matches the primary button, except the last alias is labelText. leadingIcon
    // is used only when icon is null, and a non-null onButtonClicked replaces onClick.
    val text = text ?: title ?: buttonText ?: label ?: labelText
    val icon = icon ?: leadingIcon
    val onClick = onButtonClicked ?: onClick
    val enabled = isEnabled ?: enabled
    val interactionSource = remember { MutableInteractionSource() }

    // The state is read through .value twice, so both the colors and the stroke recompose when the
    // press changes.
    val isPressed = interactionSource.collectIsPressedAsState()
    val colors = getSecondaryColorsByPress(isPressed.value)
    val strokeColor = getSecondaryBorderStrokeColor(isPressed.value)
    val stroke = BorderStroke(1.dp, strokeColor)

    BaseButton(
        modifier = modifier,
        type = type,
        text = text,
        colors = colors,
        stroke = stroke,
        interactionSource = interactionSource,
        enabled = enabled,
        icon = icon,
        onClick = onClick
    )
}

/**
 * A square icon-only button with the fixed secondary colors and a 1dp divider border that does not
 * react to presses.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroSecondaryIconButton(
    modifier: Modifier = Modifier.width(MainTheme.dimens.spacing48),
    enabled: Boolean,
    icon: Icons,
    onClick: () -> Unit
) {
    BaseButton(
        modifier = modifier,
        type = ButtonType.ICON,
        colors = getSecondaryColors(),
        stroke = BorderStroke(1.dp, MainTheme.colors.borderDivider),
        enabled = enabled,
        icon = icon,
        onClick = onClick
    )
}

/**
 * The tertiary variant takes no icon, so BaseButton renders text only.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroTertiaryButton(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    type: ButtonType = ButtonType.MEDIUM,
    enabled: Boolean = true,
    // The other names callers give the label and the enabled state.
    title: String? = null, buttonText: String? = null, label: String? = null, content: String? = null, isEnabled: Boolean? = null,
    onClick: () -> Unit = {}
) {
    // Resolves aliases in the same order as the primary button. A non-null isEnabled overrides
    // enabled.
    val text = text ?: title ?: buttonText ?: label ?: content
    val enabled = isEnabled ?: enabled
    val interactionSource = remember { MutableInteractionSource() }

    val isPressed = interactionSource.collectIsPressedAsState()
    val colors = getTertiaryColorsByPress(isPressed.value)

    BaseButton(
        modifier = modifier,
        type = type,
        text = text,
        colors = colors,
        interactionSource = interactionSource,
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * A square icon-only button with the fixed tertiary colors and no border.
 */
@SuppressLint("ModifierParameter")
@Composable
fun PelneTroTertiaryIconButton(
    modifier: Modifier = Modifier.width(MainTheme.dimens.spacing48),
    enabled: Boolean,
    icon: Icons,
    onClick: () -> Unit
) {
    BaseButton(
        modifier = modifier,
        type = ButtonType.ICON,
        colors = getTertiaryColors(),
        enabled = enabled,
        icon = icon,
        onClick = onClick
    )
}

/**
 * Shared renderer for every button here. The type decides between the icon-only layout and the row
 * layout. Callers that want pressed-aware colors must pass their own remembered interactionSource,
 * because they read the pressed state from it.
 */
@Composable
private fun BaseButton(
    modifier: Modifier = Modifier,
    type: ButtonType,
    text: String? = null,
    colors: ButtonColors,
    stroke: BorderStroke? = null,
    interactionSource: MutableInteractionSource = MutableInteractionSource(),
    shape: Shape = RoundedCornerShape(MainTheme.dimens.buttonRoundedCornerSize),
    enabled: Boolean,
    icon: Icons? = null,
    color: Color? = null,
    painter: Painter? = icon?.let { painterResource(it.resId) },
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // Size values are all taken from ButtonProperty for the given type, so changing a ButtonType
    // affects every variant that uses it.
    val buttonProperty = ButtonProperty(type = type)

    // requiredHeightIn keeps the button at least minHeight tall even if the caller's modifier asks
    // for less. A null elevation passes no elevation to the button, and a null border draws none.
    Button(
        modifier = modifier.requiredHeightIn(min = buttonProperty.minHeight),
        contentPadding = buttonProperty.contentPadding,
        colors = colors,
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        shape = shape,
        elevation = null,
        border = stroke
    ) {
        // Icon-only buttons draw just the painter; the rest lay out icon and text in a row
        if (type == ButtonType.ICON || type == ButtonType.ROUND_BUTTON) {
            // The color parameter is used only in this icon-only branch. The row layout below
            // ignores both color and painter and draws from icon instead.
            if (color != null && painter != null) {
                PelneTroIcon(
                    modifier = Modifier.size(buttonProperty.iconSize),
                    painter = painter,
                    tint = color
                )
            } else if (painter != null) {
                // Without a color, the icon is drawn with no tint argument. If the painter is null
                // too, the button has no content.
                PelneTroIcon(
                    modifier = Modifier.size(buttonProperty.iconSize),
                    painter = painter
                )
            }
        } else {
            // Items are drawn from left to right in this order: leading icon, progress indicator,
            // text, trailing icon. Any of them may be absent.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon sits on exactly one side of the text, chosen by
                // ButtonProperty.isTrailing; it is never drawn on both sides.
                if (!buttonProperty.isTrailing && icon != null) {
                    // Spacing sits on the icon's end side so it separates the icon from what
                    // follows.
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(end = iconSpacing)
                            .size(buttonProperty.iconSize),
                        icons = icon
                    )
                }

                // The indicator is added next to the text rather than replacing it, and it takes
                // the button's current content color. It therefore switches with enabled or
                // disabled colors like the text does.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = iconSpacing)
                            .size(buttonProperty.iconSize),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp
                    )
                }

                if (text != null) {
                    // Long labels wrap to two lines and then end with an ellipsis.
                    Text(
                        text = text,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = buttonProperty.textStyle
                    )
                }

                // Spacing sits on the start side here, facing the text.
                if (buttonProperty.isTrailing && icon != null) {
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(start = iconSpacing)
                            .size(buttonProperty.iconSize),
                        icons = icon
                    )
                }
            }
        }
    }
}

/**
 * Fixed primary colors, independent of press state. Only the primary icon button uses them; the
 * text button reads theme colors by press instead.
 */
@Composable
fun getPrimaryColors(): ButtonColors {
    return ButtonDefaults.buttonColors(
        containerColor = MainTheme.colors.backgroundInversePrimary,
        contentColor = MainTheme.colors.contentInversePrimary,
        disabledContainerColor = MainTheme.colors.backgroundDisabled,
        disabledContentColor = MainTheme.colors.contentDisabled
    )
}

@Composable
fun getPrimaryColorsByPress(isPressed: Boolean): ButtonColors {
    // Chooses between the theme's two primary color sets; nothing is blended.
    return if (isPressed) MainTheme.colors.buttonColors.primaryButtonPressedColors else MainTheme.colors.buttonColors.primaryButtonColors
}

@Composable
fun getDestructiveColors(): ButtonColors {
    // The disabled container is the same backgroundPrimary as the enabled one, so disabling only
    // changes the text from contentNegative to contentDisabled.
    return ButtonDefaults.buttonColors(
        containerColor = MainTheme.colors.backgroundPrimary,
        contentColor = MainTheme.colors.contentNegative,
        disabledContainerColor = MainTheme.colors.backgroundPrimary,
        disabledContentColor = MainTheme.colors.contentDisabled
    )
}

@Composable
fun getSecondaryColors(): ButtonColors {
    // The container is transparent when enabled but backgroundPrimary when disabled. On a
    // non-primary background, a disabled secondary button therefore shows a visible fill.
    return ButtonDefaults.buttonColors(
        containerColor = Color.Transparent,
        contentColor = MainTheme.colors.contentPrimary,
        disabledContainerColor = MainTheme.colors.backgroundPrimary,
        disabledContentColor = MainTheme.colors.contentDisabled
    )
}

@Composable
fun getSecondaryColorsByPress(isPressed: Boolean): ButtonColors {
    // Chooses between the theme's pressed and resting secondary color sets.
    return if (isPressed) MainTheme.colors.buttonColors.secondaryButtonPressedColors else MainTheme.colors.buttonColors.secondaryButtonColors
}

@Composable
private fun getSecondaryBorderStrokeColor(isPressed: Boolean): Color {
    // Border color for the secondary text button. It pairs with getSecondaryColorsByPress so the
    // fill and border change together on press.
    return if (isPressed) MainTheme.colors.buttonColors.buttonStrokePressed else MainTheme.colors.buttonColors.buttonStroke
}

@Composable
fun getTertiaryColors(): ButtonColors {
    // Fixed tertiary colors used by the tertiary icon button. Only the content color differs
    // between enabled and disabled.
    return ButtonDefaults.buttonColors(
        containerColor = MainTheme.colors.backgroundPrimary,
        contentColor = MainTheme.colors.contentPrimary,
        disabledContainerColor = MainTheme.colors.backgroundPrimary,
        disabledContentColor = MainTheme.colors.contentDisabled
    )
}

@Composable
fun getTertiaryColorsByPress(isPressed: Boolean): ButtonColors {
    // Chooses between the theme's pressed and resting tertiary color sets for the tertiary text
    // button.
    return if (isPressed) MainTheme.colors.buttonColors.tertiaryButtonPressedColors else MainTheme.colors.buttonColors.tertiaryButtonColors
}
