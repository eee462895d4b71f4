/*
 * Shows text that starts collapsed to two lines, with a more or less button when it needs more.
 * The first layout runs with no line limit while drawing is held back. From that pass,
 * onTextLayout decides whether the button is needed, collapses the text, and then lets drawing
 * begin. After that, the button only flips the expanded state, and animateContentSize animates the
 * change in height.
 */
package com.brabefen.luna.ui.common.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.ButtonType
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

/**
 * Expandable text view that collapses to two lines and shows a show more / show less button
 * when the text has more than two lines.
 *
 * @param text the text to display
 */
@Composable
fun ExpandableTextView(modifier: Modifier = Modifier, text: String) {
    // Starts true so that the first layout measures every line; the first layout callback sets it
    // to false.
    val isExpanded = remember { mutableStateOf(true) }
    val showToggle = remember { mutableStateOf(false) }
    // Once this is true, the line check below never runs again, so later layouts at two lines
    // cannot hide the button.
    val isMeasured = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .padding(16.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.drawWithContent {
                // Draw only after the first layout pass has decided whether the text collapses.
                if (isMeasured.isMeasured) drawContent()
            },
            text = text,
            maxLines = if (isExpanded.isExpanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result ->
                if (!isMeasured.isMeasured) {
                    // True only on the first, unlimited pass. For example, five measured lines
                    // turn the button on and collapse to two lines, while text of two lines
                    // collapses with no button.
                    if (result.layoutInput.maxLines > 2) {
                        showToggle.showToggle = result.lineCount > 2 // 2 is the collapsed line count
                        isExpanded.isExpanded = false
                    }
                    // Set on every first callback, so drawing starts right after the first layout.
                    isMeasured.isMeasured = true
                }
            }
        )

        if (showToggle.showToggle) {
            PelneTroTertiaryButton(
                modifier = Modifier
                    .wrapContentSize()
                    .align(Alignment.End),
                text = if (isExpanded.isExpanded) stringResource(R.string.less) else stringResource(
                    R.string.more
                ),
                type = ButtonType.SMALL,
                onClick = { isExpanded.isExpanded = !isExpanded.isExpanded }
            )
        }
    }
}

/**
 * Reads and writes value directly; showToggle and isMeasured below do the same and only label each
 * state where it is used.
 */
private var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.showToggle: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isMeasured: Boolean
    get() = value
    set(value) {
        this.value = value
    }
