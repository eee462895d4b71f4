package com.brabefen.luna.ui.settings.enrollment.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

/** A paragraph of the module enrollment screens. */
@Composable
fun ModuleEnrollmentParagraph(modifier: Modifier = Modifier, text: String) =
    PelneTroParagraphMediumText(modifier = modifier, text = text, color = MainTheme.colors.contentSecondary)

/** The text of a row of the module enrollment screens. */
@Composable
fun ModuleEnrollmentText(text: String, modifier: Modifier = Modifier) =
    PelneTroParagraphLargeText(modifier = modifier, text = text)

/** The text of a button of the module enrollment screens, in the button's own colour. */
@Composable
fun ModuleEnrollmentButtonText(text: String, modifier: Modifier = Modifier) =
    PelneTroLabelLargeText(modifier = modifier, text = text, color = androidx.compose.material.LocalContentColor.current)
