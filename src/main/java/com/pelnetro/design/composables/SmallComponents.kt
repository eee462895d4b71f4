package com.pelnetro.design.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.MainTheme

/** The design's thin line between list rows. */
@Composable
fun PelneTroDivider(modifier: Modifier = Modifier) = HorizontalDivider(modifier = modifier, color = MainTheme.colors.borderDivider)

/** A radio mark that only shows its state; the row around it takes the taps. */
@Composable
fun RadioIcon(modifier: Modifier = Modifier, checked: Boolean) = RadioButton(
    modifier = modifier,
    selected = checked,
    onClick = null,
    colors = RadioButtonDefaults.colors(selectedColor = MainTheme.colors.contentAccent),
)

/** A tall accent-filled button around the caller's content. */
@Composable
fun LargePrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier.heightIn(min = 56.dp),
    enabled = enabled,
    shape = RoundedCornerShape(MainTheme.dimens.spacing8),
    colors = ButtonDefaults.buttonColors(containerColor = MainTheme.colors.contentAccent),
    content = content,
)
