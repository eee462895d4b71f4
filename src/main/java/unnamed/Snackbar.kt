/*
 * Draws Material 2 snackbars as gray rounded cards, each with an optional icon, a message of up to
 * two lines and an optional action button. PelneTroSnackBarHost hands each message shown by the
 * host state to SnackbarContent. SnackbarContent places the card inside a full-width Box, so
 * `alignment` decides where the card sits. The card takes the full width in portrait and half the
 * width in landscape. A remembered flag records whether the message wrapped, and setMultiline sets
 * it from the text's paint result.
 */
package unnamed

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.blue50
import com.pelnetro.design.theme.gray400

/**
 * This is the row's lower height bound; the upper bound, 72.dp, is written inline in the Row.
 */
private val ContentMinHeight = 52.dp

@Deprecated(
    message = "Need to use with material 3 instead of material 2",
    replaceWith = ReplaceWith(
        "PelneTroSnackBarHost",
        "com.pelnetro.design.composables.material3.PelneTroSnackBarHost"
    )
)
/**
 * Passes the same icons and alignment to every message the host shows.
 */
@Composable
fun PelneTroSnackBarHost(
    modifier: Modifier = Modifier,
    hostState: SnackbarHostState,
    icons: Icons? = null,
    alignment: Alignment = Alignment.BottomStart
) = SnackbarHost(hostState, modifier) {
    SnackbarContent(it, icons = icons, alignment = alignment)
}

@Composable
fun SnackbarContent(
    data: SnackbarData,
    icons: Icons? = null,
    alignment: Alignment,
) {
    // Set when the message wraps onto more than one line
    val multiline = remember { mutableStateOf(false) }
    // One spacing value pads the card, the icon and the text on all sides.
    val contentHorizontalPadding = MainTheme.dimens.spacing16
    // Read from LocalConfiguration, so a rotation recomposes and changes the card width.
    val isLandscapeMode =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = alignment) {
        // The padding follows fillMaxWidth, so it acts as a margin: on an 800dp landscape screen
        // the card gets 400dp, and 368dp of it is visible.
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isLandscapeMode) .5f else 1f)
                .padding(contentHorizontalPadding),
            shape = RoundedCornerShape(MainTheme.dimens.spacing4),
            colors = CardDefaults.cardColors(containerColor = gray400)
        ) {
            // Keeps the row between 52 and 72 dp high, with icon, text and action centred
            // vertically.
            Row(
                modifier = Modifier
                    .heightIn(min = ContentMinHeight, max = 72.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (icons != null) {
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(contentHorizontalPadding),
                        iconDescriptor = icons,
                        tint = MainTheme.colors.contentInversePrimary
                    )
                }
                // weight(1f) gives the text the width left after the icon and the button. A long
                // message then wraps and ends in an ellipsis instead of pushing the button out.
                // The paint callback sets the flag once the text has more than one line.
                PelneTroParagraphSmallText(
                    modifier = Modifier
                        .padding(contentHorizontalPadding)
                        .weight(1f),
                    text = data.message,
                    color = MainTheme.colors.contentInversePrimary,
                    align = TextAlign.Start,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    onTextPaintResult = { multiline.setMultiline(it.lineCount > 1) }
                )
                // The local copy allows a smart cast of the nullable property.
                val actionLabel = data.actionLabel
                if (actionLabel != null) {
                    // A tap calls performAction on the data, which dismisses the snackbar with an
                    // action result.
                    TextButton(
                        modifier = Modifier.padding(end = MainTheme.dimens.spacing20),
                        onClick = { data.performAction() }
                    ) {
                        Text(
                            text = actionLabel,
                            color = blue50
                        )
                    }
                }
            }
        }
    }
}

/**
 * Writes the flag into the state; run returns Unit.
 */
fun MutableState<Boolean>.setMultiline(multiline: Boolean) = run {
    value = multiline
}
