package com.brabefen.luna.viewmodel

import androidx.lifecycle.ViewModel

/** The base of the app's plain view models. */
abstract class BaseViewModel : ViewModel()
