package com.brabefen.luna.ui.setup.lock.determination

import com.brabefen.luna.model.deviceResourceModel.DeterminationModel
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection

/** The questionnaire as the cloud gave it (null until loaded) and what its answers determined (null until the end). */
data class DeterminationViewState(
    val determinationModel: DeterminationModel? = null,
    val selection: DeterminatorSelection? = null,
)
