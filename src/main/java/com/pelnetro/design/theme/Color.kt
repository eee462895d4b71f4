/*
 * Defines the theme's fixed colors as top-level constants: black, white, a half-transparent black,
 * and scales of gray, blue, green, yellow and red. Each value is a 32-bit ARGB literal, so the
 * first byte after 0x is alpha.
 */
package com.pelnetro.design.theme

import androidx.compose.ui.graphics.Color

val black = Color(0xFF000000)
/**
 * Alpha byte 0x7F (127 of 255) makes this black about half transparent; the other constants use
 * 0xFF and are fully opaque.
 */
val black50p = Color(0x7F000000)
val white = Color(0xFFFFFFFF)
/**
 * In the gray scale a larger suffix is darker, from gray500 at 0x262626 down to gray10 at
 * 0xF7F7F7.
 */
val gray500 = Color(0xFF262626)
val gray400 = Color(0xFF333333)
val gray350 = Color(0xFF4D4D4D)
val gray300 = Color(0xFF666666)
val gray200 = Color(0xFF999999)
val gray100 = Color(0xFFCCCCCC)
val gray75 = Color(0xFFE0E0E0)
val gray50 = Color(0xFFEEEEEE)
val gray10 = Color(0xFFF7F7F7)
val blue500 = Color(0xFF00498D)
val blue400 = Color(0xFF0067C6)
val blue300 = Color(0xFF0071DA)
val blue200 = Color(0xFF388FDF)
val blue100 = Color(0xFF71BBFF)
val blue50 = Color(0xFFAAD6FF)
val blue10 = Color(0xFFE2EFFA)
val green500 = Color(0xFF006634)
val green400 = Color(0xFF008444)
val green300 = Color(0xFF1C9158)
val green200 = Color(0xFF4EA97D)
val green100 = Color(0xFF80C1A2)
val green50 = Color(0xFFB0D8C5)
val green10 = Color(0xFFE2F1EA)
val yellow500 = Color(0xFF554800)
val yellow400 = Color(0xFF8D7800)
val yellow300 = Color(0xFFC6A800)
val yellow200 = Color(0xFFFFD800)
val yellow100 = Color(0xFFFFE038)
val yellow50 = Color(0xFFFFE971)
val yellow10 = Color(0xFFFFFAE2)
val red500 = Color(0xFFAF1300)
val red400 = Color(0xFFE11900)
val red300 = Color(0xFFE4321C)
val red200 = Color(0xFFEA5F4E)
val red100 = Color(0xFFEE7F71)
val red50 = Color(0xFFF5B2AA)
val red10 = Color(0xFFFBE5E2)
