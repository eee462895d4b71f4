/*
 * Builds selectable list rows on one shared path. Each public item folds its alternative parameter
 * names into one title, one state and one callback, then hands them to SelectionItem, which draws
 * a ClickableListItem with the control in its trailing slot. The row and its control get the same
 * callback, so a tap on either reports the same thing. Radio and switch rows report a Boolean.
 * Checkbox rows report the CheckboxState they were drawn with, not a toggled one.
 */
package com.pelnetro.design.composables.listItem

import androidx.annotation.DrawableRes
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.theme.MainTheme

/*
 * List items that carry a selection control at their end: a radio button, a switch or a checkbox. A tap
 * anywhere on the row acts as a tap on the control. A checkbox row hands its callers the state it shows (the one
 * the tap changes), as they read it: UNCHECKED means "select it now".
 */

internal fun CheckboxState.toggled() =
    if (this == CheckboxState.CHECKED) CheckboxState.UNCHECKED else CheckboxState.CHECKED

/**
 * The trailing control receives the Modifier that the list item passes in, so each public item
 * must forward it (the it in its lambda) to the control.
 */
@Composable
private fun SelectionItem(
    modifier: Modifier,
    title: String,
    subtitle: String?,
    @DrawableRes icon: Int?,
    iconTint: Color?,
    enabled: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
    control: @Composable (Modifier) -> Unit,
) {
    // A leading icon is drawn only when icon is non-null, and a null iconTint falls back to the
    // theme's contentPrimary.
    ClickableListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        headerType = getHeaderType(icon),
        leading = { icon?.let { HeaderIcon(it, iconTint ?: MainTheme.colors.contentPrimary) } },
        trailing = control,
        onClick = onClick,
        enabled = enabled,
        compact = compact,
    )
}

@Composable
private fun ItemRadio(modifier: Modifier, selected: Boolean, enabled: Boolean, onClick: () -> Unit) = RadioButton(
    modifier = modifier,
    selected = selected,
    enabled = enabled,
    onClick = onClick,
    colors = RadioButtonDefaults.colors(selectedColor = MainTheme.colors.contentAccent),
)

@Composable
private fun ItemSwitch(modifier: Modifier, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) = Switch(
    modifier = modifier,
    checked = checked,
    enabled = enabled,
    onCheckedChange = onCheckedChange,
    colors = SwitchDefaults.colors(checkedTrackColor = MainTheme.colors.contentAccent),
)

/**
 * Reports the state it was given, whatever the checkbox's own new value is: with state CHECKED, a
 * tap calls onChange(CHECKED).
 */
@Composable
private fun ItemCheckbox(modifier: Modifier, state: CheckboxState, enabled: Boolean, onChange: (CheckboxState) -> Unit) = Checkbox(
    modifier = modifier,
    checked = state == CheckboxState.CHECKED,
    enabled = enabled,
    onCheckedChange = { onChange(state) },
    colors = CheckboxDefaults.colors(checkedColor = MainTheme.colors.contentAccent),
)

@Composable
fun PelneTroRadioItem(
    modifier: Modifier = Modifier,
    title: String = "",
    description: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    // The other names callers give the title, the icon, the selected state and the click (some of these take the new state).
    text: String? = null, label: String? = null, mainText: String? = null, @DrawableRes icon: Int? = null,
    isSelected: Boolean? = null, checked: Boolean? = null, onSelect: (() -> Unit)? = null,
    onSelected: ((Boolean) -> Unit)? = null, onCheckedChange: ((Boolean) -> Unit)? = null,
    onCheckedChanged: ((Boolean) -> Unit)? = null, onSelectionChanged: ((Boolean) -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    // The first non-null of the three wins: isSelected = null, checked = true and selected = false
    // give true.
    val selected = isSelected ?: checked ?: selected
    val onChange = onSelected ?: onCheckedChange ?: onCheckedChanged ?: onSelectionChanged
    // A radio tap only selects, so any state callback is always called with true. onSelect comes
    // before the state callbacks, and onClick is used only when all five are null.
    val click = onSelect ?: onChange?.let { change -> { change(true) } } ?: onClick
    // The title is the first non-null of text, label and mainText, else title. This item never
    // tints its icon and is never compact.
    SelectionItem(modifier, text ?: label ?: mainText ?: title, description, icon, null, enabled, false, click) {
        ItemRadio(it, selected, enabled, click)
    }
}

@Composable
fun PelneTroCompactRadioItem(
    modifier: Modifier = Modifier,
    label: String = "",
    selected: Boolean = false,
    @DrawableRes leadingIcon: Int? = null,
    enabled: Boolean = true,
    // The other names callers give the label, the selected state and the click.
    title: String? = null, text: String? = null, isSelected: Boolean? = null,
    onClick: (() -> Unit)? = null, onSelect: (() -> Unit)? = null,
    onSelected: () -> Unit = { (onClick ?: onSelect)?.invoke() },
) {
    val selected = isSelected ?: selected
    // The label is title, then text, then label. The default onSelected calls onClick, else
    // onSelect, and does nothing if both are null.
    SelectionItem(modifier, title ?: text ?: label, null, leadingIcon, null, enabled, true, onSelected) {
        ItemRadio(it, selected, enabled, onSelected)
    }
}

@Composable
fun PelneTroLargeIconRadioItem(
    modifier: Modifier = Modifier,
    text: String,
    @DrawableRes icon: Int,
    selected: Boolean,
    subtitle: String? = null,
    enabled: Boolean = true,
    onValueChanged: (Boolean) -> Unit,
) = SelectionItem(modifier, text, subtitle, icon, null, enabled, false, { onValueChanged(!selected) }) {
    // Reports the opposite of selected, so tapping a selected row sends false. PelneTroRadioItem,
    // by contrast, always sends true.
    ItemRadio(it, selected, enabled) { onValueChanged(!selected) }
}

@Composable
fun PelneTroSwitchItem(
    modifier: Modifier = Modifier,
    title: String = "",
    description: String? = null,
    checked: Boolean = false,
    enabled: Boolean = true,
    // The other names callers give the title, the description, the state and a click that takes no state.
    label: String? = null, subtitle: String? = null, isChecked: Boolean? = null, onClick: (() -> Unit)? = null,
    onCheckedChange: (Boolean) -> Unit = { onClick?.invoke() },
) {
    val checked = isChecked ?: checked
    // A row tap sends !checked itself, while the switch passes onCheckedChange its own new value.
    // The default onCheckedChange drops that value and calls onClick if one is given.
    SelectionItem(modifier, label ?: title, subtitle ?: description, null, null, enabled, false, { onCheckedChange(!checked) }) {
        ItemSwitch(it, checked, enabled, onCheckedChange)
    }
}

/**
 * The test tag is added only when tag is non-null. A row tap sends !checked, and the switch sends
 * its own new value.
 */
@Composable
fun PelneTroCompactSwitchItem(
    modifier: Modifier = Modifier,
    title: String,
    checked: Boolean,
    @DrawableRes icon: Int? = null,
    iconTint: Color? = null,
    enabled: Boolean = true,
    tag: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) = SelectionItem(
    if (tag == null) modifier else modifier.testTag(tag), title, null, icon, iconTint, enabled, true, { onCheckedChange(!checked) }
) {
    ItemSwitch(it, checked, enabled, onCheckedChange)
}

@Composable
fun PelneTroCheckboxItem(
    modifier: Modifier = Modifier,
    title: String = "",
    description: String? = null,
    checkboxState: CheckboxState = CheckboxState.UNCHECKED,
    enabled: Boolean = true,
    // The other names callers give the title, the state and the click.
    text: String? = null, name: String? = null, checkBoxState: CheckboxState? = null,
    onCheckedChange: ((CheckboxState) -> Unit)? = null,
    onClick: (CheckboxState) -> Unit = { onCheckedChange?.invoke(it) },
) {
    val checkboxState = checkBoxState ?: checkboxState
    // A row tap passes the current checkboxState, as the checkbox does. The default onClick
    // forwards that state to onCheckedChange if one is given.
    SelectionItem(modifier, text ?: name ?: title, description, null, null, enabled, false, { onClick(checkboxState) }) {
        ItemCheckbox(it, checkboxState, enabled, onClick)
    }
}

/**
 * headLineText overrides text. The unchanged state goes to onCheckedChange, whose default hands it
 * to onCheckboxToggle.
 */
@Composable
fun PelneTroCompactCheckboxItem(
    modifier: Modifier = Modifier,
    text: String = "",
    state: CheckboxState,
    @DrawableRes leadingIcon: Int? = null,
    enabled: Boolean = true,
    // The other names callers give the text and the change.
    headLineText: String? = null,
    onCheckboxToggle: ((CheckboxState) -> Unit)? = null,
    onCheckedChange: (CheckboxState) -> Unit = { onCheckboxToggle?.invoke(it) },
) = SelectionItem(modifier, headLineText ?: text, null, leadingIcon, null, enabled, true, { onCheckedChange(state) }) {
    ItemCheckbox(it, state, enabled, onCheckedChange)
}

/**
 * trailingText becomes the subtitle under leadingText, and taps report checkboxValue as drawn.
 */
@Composable
fun PelneTroLargeIconCheckboxItem(
    modifier: Modifier = Modifier,
    leadingText: String,
    trailingText: String? = null,
    @DrawableRes icon: Int,
    checkboxValue: CheckboxState,
    enabled: Boolean = true,
    onStateChange: (CheckboxState) -> Unit,
) = SelectionItem(modifier, leadingText, trailingText, icon, null, enabled, false, { onStateChange(checkboxValue) }) {
    ItemCheckbox(it, checkboxValue, enabled, onStateChange)
}
