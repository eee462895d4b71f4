package com.brabefen.luna.ui.setup

import android.app.Activity
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

/*** This class is helpful for lock's that simply need to enroll modules during the lock existing lock set up flow.** Please note that there is only one activity recieved in the maybe that is the source of result intents from
 * modules* */
class SetupLockFlows(
    private val setupStep: SetupStep,
    var lockCapabilities: LockCapabilities,
    private val lockRepository: LockRepository,
    private val universalDeviceId: String?,
    private val onboardingType: Int,
    private val serialNumber: String?
) {

    /**
     * Starts module enrollment for lockId and completes after the first result only; later
     * emissions are dropped by firstElement, and the activity that received that result is paired
     * with lockId.
     */
    fun compatibleLockExistingLockSetupFlow(activity: Activity,lockId: String): Maybe<Pair<Activity, String>> =
        RxActivityResult.on(activity).startIntent(ModuleEnrollmentActivity.newInstance(activity, ModuleEnrollmentActivity.Companion.Source.SETUP_EXISTING_LOCK_FLOW,lockId)).firstElement().flatMap { mapResultToPair(lockId,it) }


    companion object {


        /**
         * Always emits exactly one pair, so the Maybe built from a result is never empty. The
         * result code and data are not looked at.
         */
        private inline fun mapResultToPair(lockId: String, result: Result<Activity>): MaybeSource<out Pair<Activity, String>> {
            return Maybe.just(result.targetUI() to lockId)
        }
    }

}
