package com.brabefen.luna.ui.setup.setupSteps

/** The screen that hosts a setup step's fragment, told which of the step's buttons was tapped. */
interface SetupStepButtonAction {
    fun onContinueClicked()
    fun onSkipClicked()
    fun setupModuleClicked()
    fun setupOtherModuleClicked()
    fun useMatrixModuleClicked()
}
