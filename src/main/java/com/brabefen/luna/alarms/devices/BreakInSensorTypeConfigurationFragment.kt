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
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

/**
 * Stateless: each tap only forwards the given sensor to onConfigure, and the caller decides when
 * showProgress is set.
 */
@Composable
fun BreakInSensorTypeConfigurationScreen(
    sensor: BreakInSensor,
    showProgress: Boolean,
    onConfigure: (AlarmDevice, Boolean, Int) -> Unit
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {}
            ) { paddingValues ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize(),
                ) {
                    val (
                        title,
                        list
                    ) = createRefs()

                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing28 = MainTheme.dimens.spacing28

                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(title) {
                                top.linkTo(parent.top, margin = spacing28)
                            },
                        stringResourceId = R.string.breakinsensor_type_select
                    )

                    LazyColumn(
                        modifier = Modifier.constrainAs(list) {
                            top.linkTo(title.bottom, margin = spacing16)
                        }
                    ) {
                        // Rows follow the enum's declaration order, so reordering the entries
                        // reorders the list.
                        items(SensorConfigType.entries) { type ->
                            PelneTroListItem(
                                primaryText = stringResource(id = type.typeTitle),
                                subText = stringResource(id = type.typeDescription),
                            ) {
                                // Exhaustive over SensorConfigType: a new entry will not compile
                                // until it gets a branch and its own onConfigure arguments.
                                when (type) {
                                    SensorConfigType.BreakInOnly -> {
                                        // Both types that include contact pass true and the
                                        // contact-only type passes 0, so the flag and the number
                                        // vary independently. The two break-in types share 4.
                                        onConfigure(sensor, false, 4)
                                    }

                                    SensorConfigType.BreakInAndContact -> {
                                        onConfigure(sensor, true, 4)
                                    }

                                    SensorConfigType.ContactOnly -> {
                                        onConfigure(sensor, true, 0)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the Scaffold inside the same Surface, so the spinner stacks on top of
            // the list.
            if (showProgress) {
                ProgressSpinnerModalDefaultText()
            }
        }
    }
}
