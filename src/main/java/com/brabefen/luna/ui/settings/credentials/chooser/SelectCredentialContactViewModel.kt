package com.brabefen.luna.ui.settings.credentials.chooser

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.model.User

/** The contact an invited credential is registered for, as the contact chooser picks it. */
class SelectCredentialContactViewModel : ViewModel() {
    val user = MutableLiveData<User>()
}
