package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel

/**
 * The linked-accounts list: its entries, the one dialog or banner showing ([event], null for
 * none) and the step token of the identifier change, once one is held.
 */
data class LinkedAccountListUiState(
    val linkedAccountList: List<LinkedAccountModel> = emptyList(),
    val event: LinkedAccountUiEvent? = null,
    val stepToken: String = "",
)
