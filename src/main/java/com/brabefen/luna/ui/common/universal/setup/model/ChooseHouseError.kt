package com.brabefen.luna.ui.common.universal.setup.model

/** The chosen house can't be continued with (no house was selected). */
class ChooseHouseError(message: String? = null) : Exception(message)
