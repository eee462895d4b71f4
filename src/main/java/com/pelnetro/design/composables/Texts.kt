/*
 * Every style comes in three forms that differ only in how the text arrives. A plain String is
 * wrapped into an AnnotatedString, an AnnotatedString keeps its spans, and a string resource id is
 * read with stringResource. Each form passes style, colour, alignment, line limit, overflow and
 * layout callback to StyledText, the single caller of material3 Text. By default lines are
 * unlimited and clipped. A few forms also accept the other names callers use, and the first
 * non-null one wins.
 */
package com.pelnetro.design.composables

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.pelnetro.design.theme.MainTheme

/*
 * The text styles of the design system: each takes a String, an AnnotatedString or a string resource, drawn in
 * the theme's style of that name, in the primary content colour unless a colour is given.
 */

@Composable
private fun StyledText(
    modifier: Modifier,
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    textAlign: TextAlign?,
    maxLines: Int,
    overflow: TextOverflow,
    onTextLayout: (TextLayoutResult) -> Unit,
) {
    // Every style below, and the title, action and subtitle texts, end here, so a change to this
    // call reaches all of them. A null textAlign leaves the alignment to the style.
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = color,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        onTextLayout = onTextLayout,
    )
}

/**
 * Display-medium from a String. The first positional parameter is the modifier, so the text must
 * be passed by name: PelneTroDisplayMediumText("Hi") does not compile, but
 * PelneTroDisplayMediumText(text = "Hi") does.
 */
@Composable
fun PelneTroDisplayMediumText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.displayMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Spans in the AnnotatedString, such as bold ranges or their own colours, are kept. A span's
 * colour wins over color for the characters it covers.
 */
@Composable
fun PelneTroDisplayMediumText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.displayMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * The id is turned into text through stringResource during composition, so the string follows the
 * current configuration, such as the app's locale. An id that names no string throws when the text
 * is composed.
 */
@Composable
fun PelneTroDisplayMediumText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.displayMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * With the defaults nothing is cut. Setting maxLines = 2 and overflow = TextOverflow.Ellipsis ends
 * a long header on its second line with an ellipsis.
 */
@Composable
fun PelneTroHeaderLargeText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.headerLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Kotlin chooses this over the String form by the type of text alone, since both take the same
 * parameter names; the style is header-large.
 */
@Composable
fun PelneTroHeaderLargeText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.headerLarge, color, textAlign, maxLines, overflow, onTextLayout)

@Composable
fun PelneTroHeaderLargeText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.headerLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * onTextLayout gets the result of every layout. Reading hasVisualOverflow there tells the caller
 * whether maxLines cut the text, e.g. to decide whether to offer the full text.
 */
@Composable
fun PelneTroHeaderMediumText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.headerMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Header-medium for styled text; the color argument applies only where no span sets its own
 * colour.
 */
@Composable
fun PelneTroHeaderMediumText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.headerMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Header-medium from a resource id. The default color is read from MainTheme.colors each time the
 * call is composed, so it reflects whatever the theme holds then.
 */
@Composable
fun PelneTroHeaderMediumText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.headerMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Header-small from a String. textAlign = TextAlign.Center centres each line within the text's
 * width, which shows only when the modifier makes that width larger than the text, e.g. with
 * fillMaxWidth.
 */
@Composable
fun PelneTroHeaderSmallText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.headerSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Header-small keeping the AnnotatedString's spans; Title uses the same style by default for plain
 * strings.
 */
@Composable
fun PelneTroHeaderSmallText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.headerSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Header-small from a resource. Like every resource form, it wraps the looked-up String into a
 * plain AnnotatedString, so styling markup inside the resource does not carry over.
 */
@Composable
fun PelneTroHeaderSmallText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.headerSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-large from a String; PelneTroSlider draws its title and its left label with this form.
 */
@Composable
fun PelneTroLabelLargeText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.labelLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-large for styled text, with every other parameter passed through to StyledText in the same
 * order.
 */
@Composable
fun PelneTroLabelLargeText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.labelLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-large from a string resource id; the text is looked up again on each recomposition of the
 * caller.
 */
@Composable
fun PelneTroLabelLargeText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.labelLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-medium from a String; PelneTroSectionHeader draws its title this way in contentSecondary.
 */
@Composable
fun PelneTroLabelMediumText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.labelMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-medium keeping spans. ActionText uses the same style but keeps to one line that ends in an
 * ellipsis.
 */
@Composable
fun PelneTroLabelMediumText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.labelMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-medium from a resource id, with the same unlimited lines and clipping as the other forms
 * unless the caller sets them.
 */
@Composable
fun PelneTroLabelMediumText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.labelMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * currentText wins over text, and textColor wins over color; e.g. text = "a" with currentText =
 * "b" shows "b". text defaults to an empty string, so a call with neither draws empty text.
 */
@Composable
fun PelneTroLabelSmallText(
    modifier: Modifier = Modifier,
    text: String = "",
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    currentText: String? = null,
    textColor: Color? = null,
) = StyledText(modifier, AnnotatedString(currentText ?: text), MainTheme.typography.labelSmall, textColor ?: color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-small for styled text. Unlike the String form it takes no alias names, so currentText and
 * textColor cannot be passed here.
 */
@Composable
fun PelneTroLabelSmallText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.labelSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Label-small from a resource id, again without the alias names of the String form.
 */
@Composable
fun PelneTroLabelSmallText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.labelSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-large from a String; maxLines = 1 with TextOverflow.Ellipsis keeps it to a single line
 * that ends in an ellipsis when cut.
 */
@Composable
fun PelneTroParagraphLargeText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.paragraphLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-large keeping the AnnotatedString's spans and their own colours.
 */
@Composable
fun PelneTroParagraphLargeText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.paragraphLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-large from a resource id. onTextLayout defaults to an empty lambda, so layout results
 * are dropped unless the caller gives a callback.
 */
@Composable
fun PelneTroParagraphLargeText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.paragraphLarge, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-medium from a String; both sliders use it in contentSecondary for the text at the end
 * of their top row.
 */
@Composable
fun PelneTroParagraphMediumText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.paragraphMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-medium keeping spans, e.g. a sentence with one bold word built with
 * buildAnnotatedString.
 */
@Composable
fun PelneTroParagraphMediumText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.paragraphMedium, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-medium from a resource id. The form just below, which takes the id first under the
 * name text, delegates here and leaves maxLines, overflow and onTextLayout at their defaults.
 */
@Composable
fun PelneTroParagraphMediumText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.paragraphMedium, color, textAlign, maxLines, overflow, onTextLayout)

/** The form that names the string resource [text], given first. */
@Composable
fun PelneTroParagraphMediumText(
    @StringRes text: Int,
    modifier: Modifier = Modifier,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
) = PelneTroParagraphMediumText(modifier = modifier, textRes = text, color = color, textAlign = textAlign)

/**
 * Three pairs of names, the second of each winning when given: textColor over color, align over
 * textAlign, and onTextPaintResult over onTextLayout. So with onTextPaintResult set, onTextLayout
 * is never called. PelneTroSectionHeader draws its subtitle and PelneTroSlider its caption with
 * this form.
 */
@Composable
fun PelneTroParagraphSmallText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    textColor: Color? = null,
    align: TextAlign? = null,
    onTextPaintResult: ((TextLayoutResult) -> Unit)? = null,
) = StyledText(
    modifier, AnnotatedString(text), MainTheme.typography.paragraphSmall, textColor ?: color, align ?: textAlign, maxLines, overflow,
    onTextPaintResult ?: onTextLayout,
)

/**
 * Paragraph-small for styled text, without the String form's alias names, so only color and
 * textAlign set colour and alignment.
 */
@Composable
fun PelneTroParagraphSmallText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.paragraphSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-small from a resource id, again without the alias names of the String form.
 */
@Composable
fun PelneTroParagraphSmallText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.paragraphSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-extra-small from a String, with the same defaults as the other styles: no line limit
 * and clipping.
 */
@Composable
fun PelneTroParagraphExtraSmallText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.paragraphExtraSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-extra-small keeping the AnnotatedString's spans and their colours.
 */
@Composable
fun PelneTroParagraphExtraSmallText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.paragraphExtraSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Paragraph-extra-small from a resource id, read through stringResource during composition.
 */
@Composable
fun PelneTroParagraphExtraSmallText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.paragraphExtraSmall, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-header style for a dialog's title, from a String.
 */
@Composable
fun PelneTroDialogHeaderText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.dialogHeader, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-header for styled text, with its spans kept and color applied only where no span sets
 * one.
 */
@Composable
fun PelneTroDialogHeaderText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.dialogHeader, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-header from a resource id, so a dialog title follows the app's string resources.
 */
@Composable
fun PelneTroDialogHeaderText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.dialogHeader, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-content style for a dialog's body, from a String; by default a long body wraps over as
 * many lines as it needs.
 */
@Composable
fun PelneTroDialogContentText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.dialogContent, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-content keeping spans, e.g. a range styled differently from the rest of the body.
 */
@Composable
fun PelneTroDialogContentText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.dialogContent, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-content from a resource id, read again on each recomposition.
 */
@Composable
fun PelneTroDialogContentText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.dialogContent, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-action style from a String, for the label of a dialog button, such as the content of
 * ShcAdaptiveAlertDialog's primaryButton slot.
 */
@Composable
fun PelneTroDialogActionText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(text), MainTheme.typography.dialogAction, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-action keeping the AnnotatedString's spans.
 */
@Composable
fun PelneTroDialogActionText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, text, MainTheme.typography.dialogAction, color, textAlign, maxLines, overflow, onTextLayout)

/**
 * Dialog-action from a resource id, so a button label is read from the app's resources under the
 * current configuration.
 */
@Composable
fun PelneTroDialogActionText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    color: Color = MainTheme.colors.contentPrimary,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) = StyledText(modifier, AnnotatedString(stringResource(textRes)), MainTheme.typography.dialogAction, color, textAlign, maxLines, overflow, onTextLayout)

/** A title (top bars, list headers): header-small style unless a style is given. */
@Composable
fun Title(
    modifier: Modifier = Modifier,
    text: String? = null,
    color: Color = MainTheme.colors.contentPrimary,
    textStyle: TextStyle = MainTheme.typography.headerSmall,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    // The other name callers give the text.
    title: String? = null,
) = StyledText(modifier, AnnotatedString(text ?: title.orEmpty()), textStyle, color, null, maxLines, overflow, {})

/** A clickable text action, as at the end of a top bar. */
@Composable
fun ActionText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentPrimary,
    onClick: () -> Unit,
) = StyledText(
    modifier.clickable(onClick = onClick), AnnotatedString(text), MainTheme.typography.labelMedium, color, null, 1,
    TextOverflow.Ellipsis, {}
)

/** A subtitle under a title: paragraph-small style unless a style is given. */
@Composable
fun Subtitle(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = MainTheme.colors.contentSecondary,
    fontStyle: TextStyle = MainTheme.typography.paragraphSmall,
) = StyledText(modifier, AnnotatedString(text), fontStyle, color, null, Int.MAX_VALUE, TextOverflow.Clip, {})
