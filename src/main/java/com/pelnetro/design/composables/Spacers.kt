/*
 * Fixed gaps for Columns and Rows. Each vertical spacer sets only a height and each horizontal one
 * only a width, which leaves the other dimension to the parent's constraints. So a vertical spacer
 * inside a Row adds no horizontal space.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Fixed gaps of the design system's spacing scale, in dp.

@Composable
fun PelneTroSpacerTiny() = Spacer(Modifier.height(4.dp))

/**
 * This gives the same 4 dp as PelneTroSpacerTiny; either name produces the same gap.
 */
@Composable
fun PelneTroVerticalSpacer4() = Spacer(Modifier.height(4.dp))

@Composable
fun PelneTroVerticalSpacer8() = Spacer(Modifier.height(8.dp))

@Composable
fun PelneTroVerticalSpacer12() = Spacer(Modifier.height(12.dp))

@Composable
fun PelneTroVerticalSpacer16() = Spacer(Modifier.height(16.dp))

@Composable
fun PelneTroVerticalSpacer20() = Spacer(Modifier.height(20.dp))

@Composable
fun PelneTroVerticalSpacer24() = Spacer(Modifier.height(24.dp))

@Composable
fun PelneTroVerticalSpacer28() = Spacer(Modifier.height(28.dp))

@Composable
fun PelneTroVerticalSpacer32() = Spacer(Modifier.height(32.dp))

@Composable
fun PelneTroVerticalSpacer40() = Spacer(Modifier.height(40.dp))

@Composable
fun PelneTroVerticalSpacer48() = Spacer(Modifier.height(48.dp))

@Composable
fun PelneTroVerticalSpacer50() = Spacer(Modifier.height(50.dp))

@Composable
fun PelneTroVerticalSpacer80() = Spacer(Modifier.height(80.dp))

@Composable
fun PelneTroVerticalSpacer96() = Spacer(Modifier.height(96.dp))

@Composable
fun PelneTroVerticalSpacer160() = Spacer(Modifier.height(160.dp))

/**
 * The same scale applied to width, for gaps between items in a Row, where a vertical spacer would
 * add nothing across.
 */
@Composable
fun PelneTroHorizontalSpacer8() = Spacer(Modifier.width(8.dp))

@Composable
fun PelneTroHorizontalSpacer12() = Spacer(Modifier.width(12.dp))

@Composable
fun PelneTroHorizontalSpacer24() = Spacer(Modifier.width(24.dp))

@Composable
fun PelneTroHorizontalSpacer40() = Spacer(Modifier.width(40.dp))

@Composable
fun PelneTroHorizontalSpacer96() = Spacer(Modifier.width(96.dp))
