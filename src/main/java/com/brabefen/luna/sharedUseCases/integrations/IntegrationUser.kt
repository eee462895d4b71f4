package com.brabefen.luna.sharedUseCases.integrations

import androidx.annotation.StringRes

/** A house user that an integration can be limited to, with the name and role the lists show. */
data class IntegrationUser(val id: String, val name: String, @StringRes val roleStringResourceId: Int)
