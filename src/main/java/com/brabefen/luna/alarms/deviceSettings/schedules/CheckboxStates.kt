/*
 * Turns a Boolean into a checkbox state: true is CHECKED, false is UNCHECKED.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import com.pelnetro.design.composables.CheckboxState

fun Boolean.toCheckBoxState(): CheckboxState =
    if (this) CheckboxState.CHECKED else CheckboxState.UNCHECKED
