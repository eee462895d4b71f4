/*
 * Assisted factory that builds LockCalibrationViewModel, letting callers pass its two Rx
 * schedulers, which default to the Android main thread for callbacks and the io scheduler for
 * work.
 */
package com.brabefen.luna.ui.settings.calibration

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@AssistedFactory
interface LockCalibrationViewModelFactory {
    fun create(
        @Assisted("mainScheduler") mainScheduler: Scheduler = AndroidSchedulers.mainThread(),
        @Assisted("ioScheduler") ioScheduler: Scheduler = Schedulers.io(),
    ): LockCalibrationViewModel
}
