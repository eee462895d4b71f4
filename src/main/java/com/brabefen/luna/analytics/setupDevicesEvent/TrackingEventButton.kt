package com.brabefen.luna.analytics.setupDevicesEvent

/** A button of a setup screen whose tap is reported, under the text it shows. */
sealed class TrackingEventButton(val buttonName: String = "")

class TrackingEventButtonPrimary(buttonTitle: String) : TrackingEventButton(buttonTitle)

class TrackingEventButtonSkip(buttonTitle: String) : TrackingEventButton(buttonTitle)

class TrackingEventButtonContinue(buttonTitle: String) : TrackingEventButton(buttonTitle)

class TrackingEventButtonTertiary(buttonTitle: String) : TrackingEventButton(buttonTitle)

class TrackingEventButtonComplete(buttonName: String) : TrackingEventButton(buttonName)
