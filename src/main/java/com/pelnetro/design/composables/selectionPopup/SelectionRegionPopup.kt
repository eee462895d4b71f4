/*
 * Shows a full-screen dialog with a title, a close button, a search field, optional caller content
 * and a searchable list of strings, of pairs, or both. Typing updates the remembered query, and a
 * keyed effect rebuilds both filtered lists from the source lists whenever the query or a source
 * list changes. Each list is drawn only when its source list is non-null, and the rows always read
 * the filtered copies.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroSearchInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.theme.MainTheme

/**
 * A null list parameter hides that list, and passing both lists shows two lists stacked under the
 * header.
 */
@Composable
fun PelneTroSelectionRegionPopup(
    modifier: Modifier = Modifier,
    title: String,
    placeholder: String,
    selectedItem: String? = null,
    stringItems: List<String>? = null,
    pairItems: List<Pair<String, String>>? = null,
    onStringItemClick: ((String) -> Unit)? = null,
    onPairItemClick: ((String, String) -> Unit)? = null,
    onDismiss: () -> Unit = { },
    content: @Composable () -> Unit = {}
) {
    // Remembered without keys, so the query survives recomposition and is cleared only by the
    // clear button or by the dialog leaving the composition.
    var query by remember { mutableStateOf("") }
    // The item last picked (written by a row's click); the query stays what the user typed.
    val text = remember { mutableStateOf("") }
    // Starts as the full list, so every row shows before the effect first runs; with an empty
    // query the effect gives the same rows, since contains("") is true.
    var filteredStringItems by remember {
        mutableStateOf(stringItems ?: emptyList())
    }
    var filteredPairItems by remember {
        mutableStateOf(pairItems ?: emptyList())
    }

    // Re-filter both lists whenever the query or the source lists change
    LaunchedEffect(key1 = stringItems, key2 = pairItems, key3 = query, block = {
        filteredStringItems = stringItems?.filter { it.contains(query, ignoreCase = true) } ?: emptyList()
        filteredPairItems = pairItems?.filter {
            // A pair matches if either part contains the query, ignoring case: query "n1" keeps
            // ("North", "N1") through its second part.
            it.first.contains(query, ignoreCase = true)
                    || it.second.contains(query, ignoreCase = true)
        } ?: emptyList()
    })

    // Turning off the platform width lets the Box's fillMaxWidth reach the screen edges, so the 12
    // and 40 padding below sets the dialog's only margins.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = modifier
                .padding(
                    horizontal = MainTheme.dimens.spacing12,
                    vertical = MainTheme.dimens.spacing40
                )
                .fillMaxWidth()
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // Clipping before the background gives the background rounded corners; the top padding
            // comes after, so the background also fills that gap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MainTheme.dimens.spacing16))
                    .background(MainTheme.colors.backgroundPrimary)
                    .padding(top = MainTheme.dimens.spacing8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    modifier = Modifier
                        .padding(
                            start = MainTheme.dimens.spacing12,
                            end = MainTheme.dimens.spacing12
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ConstraintLayout(
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        val (labelText, closeBtn) = createRefs()
                        Column(modifier = Modifier.constrainAs(labelText, ParentEdgesConstraint)) {
                            PelneTroLabelLargeText(text = title)
                        }
                        // The close button calls the same onDismiss as a dismissal from outside
                        // the dialog.
                        IconButton(onClick = onDismiss, modifier = Modifier.constrainAs(closeBtn, TopBottomEndConstraint)) {
                            SelectionRegionPopupCloseIcon.instance.IconContent()
                        }
                    }
                    PelneTroVerticalSpacer12()
                    // onClearClick also restores both full lists at once instead of waiting for
                    // the effect keyed on the query.
                    PelneTroSearchInputField(
                        value = query,
                        onValueChange = { query = it },
                        supportingText = placeholder,
                        onClearClick = {
                            query = ""
                            filteredStringItems = stringItems ?: emptyList()
                            filteredPairItems = pairItems ?: emptyList()
                        }
                    )
                    PelneTroVerticalSpacer12()
                }
                // Sits inside the outer Column before the lists, so its height is used first and
                // the weighted lists share whatever height remains.
                content()
                stringItems?.let {
                    // weight(1f) makes the list fill and scroll within the leftover height; with
                    // both lists present, each gets an equal share.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Item count and row contents both come from this one list, so the size
                        // given to items always matches what the rows index into.
                        val rows = filteredStringItems
                        // A null key means rows are identified by position, so they shift when the
                        // filter changes.
                        items(rows.size, null, StringItemsContentType(StringItemsNullContentType, rows)) {
                            // A null selectedItem reaches the rows as an empty string.
                            StringItemsContent(rows, selectedItem.orEmpty(), onStringItemClick, text)(this, it)
                        }
                    }
                }
                pairItems?.let {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        val rows = filteredPairItems
                        items(rows.size, null, PairItemsContentType(PairItemsNullContentType, rows)) {
                            // Unlike string rows, pair rows get no selected item and no shared
                            // text state.
                            PairItemsContent(rows, onPairItemClick)(this, it)
                        }
                    }
                }
            }
        }
    }
}
