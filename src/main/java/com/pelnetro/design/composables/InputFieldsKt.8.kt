@file:JvmName("InputFieldsKt")

package com.pelnetro.design.composables

import androidx.compose.ui.unit.dp

/**
 * In dp, so the physical size scales with screen density.
 */
private val InputFieldSize = 113.dp
