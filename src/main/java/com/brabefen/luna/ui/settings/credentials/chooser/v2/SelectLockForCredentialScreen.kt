/*
 * Shows a title, a scrollable list of locks and a continue button, so the user can pick one lock
 * and go on. The caller owns the selection: selectedLock comes in as a parameter, and row taps are
 * only reported through onLockSelected. The tick mark moves only when the caller recomposes the
 * screen with a new selectedLock. The continue button receives tapped = true only while a lock is
 * selected, and its tap is forwarded to onContinueClicked.
 */
package com.brabefen.luna.ui.settings.credentials.chooser.v2

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.pelnetro.design.composables.PelneTroParagraphLargeText

/**
 * Used by the divider under the title and by the divider after each row, so every separator has
 * the same colour.
 */
val DividerColor = Color(0xFFC8C7C6)

@Composable
fun SelectLockForCredentialScreen(
    inviteTitle: String,
    locks: List<Lock>,
    selectedLock: Lock?,
    onLockSelected: (Lock) -> Unit,
    onContinueClicked: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphLargeText(
                modifier = Modifier
                    .padding(top = 70.dp)
                    .fillMaxWidth(),
                text = inviteTitle,
                textAlign = TextAlign.Center)
            Divider(
                modifier = Modifier.padding(top = 24.dp),
                color = DividerColor,
                thickness = 1.dp
            )
            // weight(1f) gives the list the height left over after the title and divider. This
            // keeps the continue button below the list instead of pushing it off screen when there
            // are many locks.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Rows are keyed by the hash code of each lock's id, so Compose can keep a row's
                // state with its lock when the list is reordered.
                items(locks.size, key = { key -> locks[key].id.hashCode() }) { index ->
                    val lock = locks[index]
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier
                                .height(56.dp)
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping the row that is already selected does nothing, so
                                    // onLockSelected fires only when the selection changes. As a
                                    // result, the user cannot clear the selection from this
                                    // screen. Both this check and the tick check use Lock's
                                    // equality.
                                    if (selectedLock != lock) {
                                        onLockSelected(lock)
                                    }
                                },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            PelneTroParagraphLargeText(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 18.dp),
                                text = lock.name
                            )
                            // The tick appears only on the row whose lock equals selectedLock.
                            // When selectedLock is null, no row shows a tick.
                            if (selectedLock == lock) {
                                Image(
                                    modifier = Modifier
                                        .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 16.dp),
                                    painter = painterResource(id = R.drawable.ic_tick),
                                    contentDescription = ""
                                )
                            }
                        }
                        Divider(
                            color = DividerColor,
                            thickness = 1.dp
                        )
                    }
                }
            }
            // tapped is true only once some lock is selected, for example after the first row tap
            // has been reflected back by the caller.
            ContinueButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 45.dp, end = 45.dp, bottom = 40.dp),
                text = stringResource(id = R.string.continue_button),
                tapped = selectedLock != null,
                onTap = {
                    onContinueClicked.invoke()
                })
        }
    }
}
