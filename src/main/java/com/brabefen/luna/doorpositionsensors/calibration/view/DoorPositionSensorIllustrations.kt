package com.brabefen.luna.doorpositionsensors.calibration.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/*
 * The calibration's pictures of the door standing open and closed. The artwork is not part of this build: each is
 * a plain block of its own colour, so the two steps look different.
 */

@Composable
fun DoorPosSenOpenIllustration(modifier: Modifier) =
    Box(modifier.fillMaxWidth().aspectRatio(1.5625f).background(Color(0xFFB7D7F0)))

@Composable
fun DoorPosSenClosedIllustration(modifier: Modifier) =
    Box(modifier.fillMaxWidth().aspectRatio(1.5625f).background(Color(0xFF5B8DB8)))
