package com.brabefen.luna.ui.settings.enrollment.viewmodel

import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity.Companion.Source
import dagger.assisted.AssistedFactory

/** Makes the [EnrollmentBaseViewModel] of a module enrollment screen opened from [source] for a lock. */
@AssistedFactory
interface EnrollmentBaseViewModelFactory {
    fun create(source: Source, lockId: String): EnrollmentBaseViewModel
}
