package com.brabefen.luna.ui.settings.credentials.chooser

/** The credential registration activity, as its screens call it. */
interface OnRegisterCredentialActivityListener {
    fun onHideToolbar()

    fun onShowToolbar()

    fun onFinish()
}
