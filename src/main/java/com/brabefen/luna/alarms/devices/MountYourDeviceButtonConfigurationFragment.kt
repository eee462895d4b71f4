package com.brabefen.luna.alarms.devices

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout

import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

@Composable
private fun MountYourDeviceButtonConfigurationScreen(
    onClick: (ButtonConfigType) -> Unit
) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    AppTopBar(
                        screenTitle = stringResource(id = R.string.alarm_config_mount_your_device_title)
                    )
                }
            ) {
                ConstraintLayout(
                    Modifier
                        .padding(it)
                        .fillMaxSize()
                ) {
                    // Only two refs are needed, one for the title and one for the list.
                    val (title, content) = createRefs()
                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing28 = MainTheme.dimens.spacing28
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(title) {
                                top.linkTo(parent.top, margin = spacing28)
                            },
                        R.string.alarm_config_mount_your_device
                    )

                    LazyColumn(
                        modifier = Modifier
                            .constrainAs(content) {
                                // The list is chained below the title, so it moves down if the
                                // title wraps onto more lines.
                                top.linkTo(title.bottom, margin = spacing16)
                            }
                    ) {
                        val items = getButtonConfigTypes()
                        // Each row passes its own ButtonConfigType to onClick, so the caller
                        // learns which type was tapped.
                        items(items) { item ->
                            PelneTroListItem(
                                title = stringResource(id = item.typeTitle),
                                description = stringResource(id = item.typeDescription),
                                onClick = { onClick(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only these two types are offered, and the list order is the order the rows appear on screen.
 */
private fun getButtonConfigTypes() = listOf(
    ButtonConfigType.PANIC_BUTTON,
    ButtonConfigType.DOORBELL_BUTTON
)
