/*
 * Asks the user, from an activity, to turn on the location settings that auto-unlock needs.
 * requestLocationService builds a high-accuracy settings request. The companion's
 * onLocationSettingsResult then either calls onComplete when the settings already suffice or
 * launches the system resolution dialog, whose answer returns to the activity under
 * resolvableRequestCode.
 */
package com.brabefen.luna.autounlock

import android.app.Activity
import android.content.IntentSender

import com.brabefen.luna.autounlock.ui.AutoUnlockWizardDelegate
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GlobalAutoUnlockWizard @Inject constructor() : AutoUnlockWizardDelegate {

    override fun requestLocationService(
            activity: Activity,
            resolvableRequestCode: Int,
            onComplete: () -> Unit
    ) {

        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 5000L
        // setAlwaysShow marks location as required in the resulting dialog, and setNeedBle adds
        // Bluetooth Low Energy to the settings being checked.
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .setNeedBle(true)

        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnCompleteListener {
            onLocationSettingsResult(onComplete, activity, resolvableRequestCode, it)
        }
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(LockOperationService::class.java.simpleName)

        private fun onLocationSettingsResult(
                onComplete: () -> Unit,
                activity: Activity,
                resolvableRequestCode: Int,
                task: Task<LocationSettingsResponse>
        ) {


            try {
                // getResult rethrows a failed check as ApiException, so onComplete runs only when
                // the settings already satisfy the request.
                task.getResult(ApiException::class.java)
                onComplete()

            } catch (exception: ApiException) {
                // For RESOLUTION_REQUIRED the system dialog is launched and onComplete is not
                // called here; any other status is only logged.
                if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {

                        val resolvable =
                                exception as ResolvableApiException

                        resolvable.startResolutionForResult(activity, resolvableRequestCode)
                    } catch (e: IntentSender.SendIntentException) {
                        log.error("Exception on resolvable Location Permission", e)
                    } catch (e: ClassCastException) {
                        log.error("Exception on resolvable Location Permission", e)
                    }
                } else {
                    log.error("exception is $exception")
                }
            }
        }
    }
}
