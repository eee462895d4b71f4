/*
 * Yields one device location that meets an accuracy threshold, as an Rx Single. getCurrentLocation
 * starts high-accuracy fused updates on the main looper and hands each result to checkoutLocation.
 * That method runs a completion callback only when the last fix is accurate enough or a debug
 * config flag is set. The callback emits into a SingleSubject and stops updates. The returned
 * Single fails after the timeout and also stops updates on timeout or disposal.
 */
package com.brabefen.luna.utils

import android.content.Context
import android.location.Location
import android.os.Looper

import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.system.LunaConfig
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GlobalRxLocationManager @Inject constructor(): RxLocationManagerDelegate {



    companion object {

        /**
         * Log output is tagged with RxLocationManager's simple name, not this class's.
         */
        protected val logger: Logger = LoggerFactory.getLogger(RxLocationManager::class.java.simpleName)
    }

    /**
     * Replaced on each getCurrentLocation call; callbacks and teardown use whichever client was
     * set last.
     */
    private var locationClient : FusedLocationProviderClient? = null


    /**
     * Runs func only when the location's accuracy radius in meters is at most accuracyMeters. For
     * example, with accuracyMeters 20 a 15 m fix runs it, while a 25 m fix does not unless
     * debugging auto unlock is on.
     */
    override fun checkoutLocation(locationResultDelegate: LocationResultDelegate, accuracyMeters : Int,
                                  func: Runnable)
    {
        val lastLocation: Location? = locationResultDelegate.getLastLocation()
        if (lastLocation != null)
        {
            if(AppFeaturesModel.isDebugModeEnabled())
                logger.debug("RxLocationManager onLocationResult " +
                        "accuracy:${lastLocation!!.accuracy}" +
                        " lat:${lastLocation.latitude} lng:${lastLocation.longitude}")


            if (lastLocation.accuracy <= accuracyMeters || LunaConfig.getConfig().isDebuggingAutoUnlock())
            {
                func.run()
            }
        }
        else
        {
            // func is not run, so the caller keeps waiting for a later result or the timeout.
            logger.error("last location is null from ${LocationCallback::class.java.simpleName}, this should never happen")
        }

    }
    override fun getCurrentLocation(context: Context, accuracyMeters: Int,locationTimeout : Int): Single<Location>
    {
        // Keeps the first accepted location; SingleSubject ignores any later onSuccess.
        val locationSubject: SingleSubject<Location>  =  SingleSubject.create()



        // Asks for high accuracy every 2 s, but no more often than every 1 s.
        val mLocationRequest = LocationRequest()
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest.interval = (2000).toLong()
        mLocationRequest.fastestInterval = (1000).toLong()
        val builder: LocationSettingsRequest.Builder =
            LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true)

        // The returned task is not observed, so this settings check does not affect the Single.
        LocationServices.getSettingsClient(context)
            .checkLocationSettings(builder.build())




        val locationCallback = object : LocationCallback() {

            override fun onLocationResult(locationResult: LocationResult)
            {

                // Locks on the callback object itself.
                synchronized(this)
                {

                    checkoutLocation(object : LocationResultDelegate {
                        override fun getLastLocation(): Location? = locationResult.lastLocation
                    }, accuracyMeters,
                        {
                            // checkoutLocation only runs this after seeing a non-null last location
                            locationSubject.onSuccess(locationResult.lastLocation!!)
                            // Here this is the anonymous LocationCallback, so updates stop after
                            // the first accepted fix.
                            locationClient?.removeLocationUpdates(this)?: run {
                                logger.error("${FusedLocationProviderClient::class.java.simpleName} is null")
                            }

                        })

                }





            }

        }

        // start location listening
        try {
            // If a SecurityException is thrown, nothing is requested and the Single can only end
            // by timeout.
            locationClient = LocationServices.getFusedLocationProviderClient(context)
            locationClient?.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper()) ?:
            run{
                logger.error("can't get a ${FusedLocationProviderClient::class.java.simpleName} instance")
            }
        } catch (unlikely: SecurityException) {
            logger.error("Error - don't have correct permission!", unlikely)


        }


        // The timeout is in seconds. For example, a locationTimeout of 30 fails with
        // TimeoutException if no accurate fix arrives within 30 s.
        return  locationSubject.timeout(locationTimeout.toLong(), TimeUnit.SECONDS)
            .doOnError {

               // Only timeouts stop updates here; other errors leave them running.
               if(it is TimeoutException) {

                   locationClient?.removeLocationUpdates(locationCallback)?: run {
                       logger.error("${FusedLocationProviderClient::class.java.simpleName} is null")
                   }
               }
            }
            .doOnDispose {
                // Cancelling early also stops updates, with no log if the client is null.
                locationClient?.removeLocationUpdates(locationCallback)
            }


    }



}
