package com.brabefen.luna.onboard.common.vm

import com.brabefen.luna.onboard.dto.OnboardFlowType
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the verification screen's view model for the step a navigation route names. */
@AssistedFactory
interface OnboardVerifyViewModelFactory {
    fun create(
        @Assisted("stepToken") stepToken: String,
        @Assisted("identifier") identifier: String,
        @Assisted("showFrequentOperation") showFrequentOperation: Boolean,
        @Assisted("requireRecaptcha") requireRecaptcha: Boolean,
        flowType: OnboardFlowType,
    ): OnboardVerifyViewModel
}
