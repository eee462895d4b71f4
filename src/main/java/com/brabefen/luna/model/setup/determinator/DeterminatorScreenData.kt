package com.brabefen.luna.model.setup.determinator

/** A questionnaire's start or end screen, as TerraQuestionnaireActivity shows it: its text, image and button. */
data class DeterminatorScreenData(
    val text: String? = null,
    val imageUrl: String? = null,
    val buttonText: String? = null,
)
