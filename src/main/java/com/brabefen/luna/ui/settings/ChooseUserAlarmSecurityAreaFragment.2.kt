package com.brabefen.luna.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ChooseSecurityArea(
    result: ViewModelResult<List<SecurityArea>>,
    area: SecurityArea,
    onAreaSelected: (SecurityArea) -> Unit,
    onRetry: () -> Unit
) {
    MainTheme {
        Surface {
            // Only a successful result shows the list. A failure offers a retry through `onRetry`.
            when (result) {
                is ViewModelResult.Loading -> LoadingScreen(null)
                is ViewModelResult.Error -> ErrorScreen(onRetry)
                is ViewModelResult.Success -> SecurityAreaList(Modifier, area, result.data, onAreaSelected)
            }
        }
    }
}

@Composable
fun ErrorScreen(onRetry: () -> Unit) {
    ConstraintLayout(
        modifier = Modifier
            .padding()
            .fillMaxSize()
    ) {
        val (centerText, retryButton) = createRefs()

        // Center text
        Column(
            modifier = Modifier.constrainAs(centerText) {
                // Only the bottom edge is anchored, to the top of the retry dock, so the message
                // always sits directly above the button.
                bottom.linkTo(retryButton.top)
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            PelneTroIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE,
                iconColor = MainTheme.colors.error
            )
            // The same text is both shown and used as the content description, so screen readers
            // read exactly the visible message.
            val a11yString = stringResource(R.string.settings_choose_user_alarm_security_area_error)
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .semantics { contentDescription = a11yString }
                    .padding(horizontal = MainTheme.dimens.spacing16)
                    .padding(top = MainTheme.dimens.spacing96),
                text = a11yString,
                textAlign = TextAlign.Center,
            )
        }

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(retryButton) {
                bottom.linkTo(parent.bottom)
            },
            button = { ErrorRetryButton(onRetry) }
        )
    }
}

@Composable
fun SecurityAreaList(
    modifier: Modifier,
    area: SecurityArea,
    list: List<SecurityArea>,
    onAreaSelected: (SecurityArea) -> Unit,
) {
    // The initial value is read only on first composition, so a later different `area` argument
    // does not reset the selection here. Holding it locally lets a tap re-highlight the row at
    // once.
    var selectedArea by remember { mutableStateOf(area) }
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        val (textTitle, rows2) = createRefs()

        PelneTroParagraphMediumText(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MainTheme.dimens.spacing28, bottom = MainTheme.dimens.spacing20)
                .padding(horizontal = MainTheme.dimens.spacing16)
                .constrainAs(textTitle) { top.linkTo(parent.top) },
            text = stringResource(id = R.string.user_alarm_security_area_header),
        )

        LazyColumn(
            modifier = Modifier.constrainAs(rows2) {
                // The rows start below the title, whatever height its padding gives it.
                top.linkTo(textTitle.bottom)
            },
        ) {
            // Local state is updated before the caller is told, so the list shows the new choice
            // whatever the caller does with it.
            SecurityAreaListPopulator(
                list = list,
                selectedArea = selectedArea,
                onSecurityAreaChanged = { newArea ->
                    selectedArea = newArea
                    onAreaSelected(newArea)
                },
            )
        }
    }
}
