package com.brabefen.luna.ui.setup

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The number of the setup step on screen, shared by the setup screens of one run.
 */
@Singleton
class SetupStep @Inject constructor() {
    var step: Int = 1
}
