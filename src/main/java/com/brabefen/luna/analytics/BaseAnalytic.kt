package com.brabefen.luna.analytics

import android.os.Bundle
import androidx.core.os.toPersistableBundle
import com.brabefen.luna.Injector
import com.brabefen.luna.analytics.helper.AnalyticsHelper
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.User
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base for the analytic helpers.
 */
abstract class BaseAnalytic {

    companion object {
        private lateinit var analytics: AnalyticsHelper
        private val logger = LoggerFactory.getLogger(BaseAnalytic::class.java)
        private val gson = GsonSingleton.get()

        // for remote logging
        private var installId: String = ""
        /**
         * One thread runs every queued task in submission order. Events and user properties
         * therefore reach the helpers in the order they were queued, and installId is only read
         * and written on this thread.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Initialize analytics with the given helper.
         *
         * @param [analytics] AnalyticsHelper instance
         */
        @JvmStatic
        fun init(analytics: AnalyticsHelper) {
            this.analytics = analytics
        }

        @JvmStatic
        fun logAnalytic(eventName: String, properties: JSONObject) {
            // This is checked on the caller's thread so a missing init throws here. Inside the
            // task the exception would land in the returned Future, which is never read.
            checkInitialized()
            // add to the executor
            executor.submit { sendAnalytic(properties, eventName) }
        }

        private fun checkInitialized() {
            // reading the lateinit property throws when init was never called
            analytics
        }

        private fun sendAnalytic(json: JSONObject, eventName: String) {
            // This adds "userId" to the caller's own JSONObject on the executor thread, so the
            // caller should not touch that object after passing it in.
            User.currentUser()?.bestIdentifier?.let { identifier ->
                json.put("userId", identifier)
            }

            val bundle = Bundle()
            json.keys().forEach {
                // optString turns every value, nested objects included, into a string for the
                // Bundle.
                bundle.putString(it, json.optString(it))
            }

            // Unlike logFirebaseBundle, neither call here replaces spaces in eventName, and no
            // installID is added to the Kibana payload.
            analytics.logEvent(eventName, bundle)
            val propertyObject = gson.fromJson(json.toString(), JsonElement::class.java)
            val jsonObject = JsonObject()
            jsonObject.add(eventName, propertyObject)

            WorkRequestSubmitter.submit(jsonObject)
        }

        /**
         * Log events to firebase and kibana
         * @param [action]  is event name
         * @param [propertiesMap]  is json propertiesMap
         */
        private fun logFirebaseAndKibana(action: String, propertiesMap: Map<String, String>) {
            // Kibana is only sent if the Firebase call returned without throwing.
            logFirebaseStrings(action, propertiesMap)
            logKibanaStrings(action, propertiesMap)
        }

        private fun logFirebaseAndKibanaRaw(
            action: String,
            fireBasePropertiesMap: Map<String, Any?>,
            kibanaProperties: JsonObject
        ) {
            // Firebase failures are caught so the Kibana payload is still submitted.
            logFirebaseSafely(action, fireBasePropertiesMap)
            logKibanaEvent(kibanaProperties)
        }

        private fun logFirebaseAndKibanaAny(action: String, propertiesMap: Map<String, Any?>) {
            logFirebaseSafely(action, propertiesMap)
            logKibanaSafely(action, propertiesMap)
        }

        /**
         *  Make event for Firebase Event;
         *  Remove all spaces between words, replaced by _
         *  (ex. sign in -> sign_in)
         *
         *  Log event on firebase use [AnalyticsHelper.logEvent]
         *  @param [action]  is event name
         *  @param [propertiesMap]  is json propertiesMap
         */
        private fun logFirebaseStrings(action: String, propertiesMap: Map<String, String>) {
            // String values always convert. The Any? variants go through logFirebaseSafely because
            // toPersistableBundle throws IllegalArgumentException for types a PersistableBundle
            // cannot hold.
            logFirebaseBundle(action, Bundle(propertiesMap.toPersistableBundle()))
        }

        private fun logFirebaseSafely(action: String, propertiesMap: Map<String, Any?>) {
            try {
                val bundle = Bundle(propertiesMap.toPersistableBundle())
                logFirebaseBundle(action, bundle)
            } catch (err: Exception) {
                logger.error("log firebase with error: ", err)
            }
        }

        private fun logFirebaseBundle(action: String, bundle: Bundle) {
            checkInitialized()
            // This is added after the map is converted, so it overrides any "userId" the caller
            // passed. It is left out when there is no current user.
            User.currentUser()?.bestIdentifier?.let { identifier ->
                bundle.putString("userId", identifier)
            }

            // Remove all spaces between words, replaced by _
            // (ex. sign in -> sign_in.)
            analytics.logEvent(action.replace(" ", "_"), bundle)
        }

        /**
         *  Log event on kibana
         *  @param [jsonObject]  propertiesMap
         */
        private fun logKibanaEvent(jsonObject: JsonObject) {
            try {
                WorkRequestSubmitter.submit(jsonObject)
            } catch (err: Exception) {
                logger.error("log kibana with error: ", err)
            }
        }

        private fun logKibanaStrings(action: String, propertiesMap: Map<String, String>) {
            // transform propertiesMap to json
            sendKibana(action, gson.toJsonTree(propertiesMap))
        }

        private fun logKibanaSafely(action: String, propertiesMap: Map<String, Any?>) {
            try {
                // transform propertiesMap to json
                sendKibana(action, gson.toJsonTree(propertiesMap))
            } catch (err: Exception) {
                logger.error("log kibana with error: ", err)
            }
        }

        /**
         * Log Event for Kibana
         * Add Event property for Kibana, ex.:
         *                           {
         *                                   "event name" : "Tag created",
         *                                   "tag-id": 12345,
         *                                   "name": "My Tag"
         *                           }
         * @param [action] is event name
         * @param [jsonElement] event property as json
         */
        private fun sendKibana(action: String, jsonElement: JsonElement) {
            val json = JsonObject()
            // For action "Tag created" the payload is {"Tag created": {...properties},
            // "installID": id}.
            json.add(action, jsonElement)

            // Field to capture installation ID
            if (installId.isEmpty()) {
                installId = Injector.getAppEntryPoint().installationHelper().id
            }
            // The field is left out rather than sent empty.
            installId.takeIf { it.isNotEmpty() }?.let { id ->
                json.addProperty("installID", id)
            }

            // send event for Kibana
            WorkRequestSubmitter.submit(json)
        }

        /**
         * Set user property to Firebase
         *
         *@param [action]  is property name
         *@param [value]  is property value
         */
        fun setFirebaseUserProperty(action: String, value: String) {
            // This runs on the caller's thread at once, unlike setUserProperty, which goes through
            // the executor.
            checkInitialized()
            analytics.setUserProperty(action, value)
        }

        /**
         * Set property to Firebase
         * @param [property]  is property name
         * @param [value]  is property value
         */
        private fun setUserPropertyDirect(property: String, value: String) {
            setFirebaseUserProperty(property, value)
        }

        /**
         * Set user property to Firebase
         *
         *@param [property]  is property name
         *@param [value]  is property value
         */
        internal fun setUserProperty(property: String, value: String) {
            // add to the executor
            executor.submit { setUserPropertyDirect(property, value) }
        }

        /**
         * analytics with Action and json propertiesMap
         *
         * @param [action] actions + objects (ex. add billing)
         * @param [propertiesMap] is json propertiesMap
         */
        internal fun logAnalytic(action: String, propertiesMap: Map<String, String>) {
            // The map is not copied, so whatever it holds when the task runs is what gets logged.
            executor.submit { logFirebaseAndKibana(action, propertiesMap) }
        }

        internal fun logAnalyticForAny(action: String, propertiesMap: Map<String, Any?>) {
            executor.submit { logFirebaseAndKibanaAny(action, propertiesMap) }
        }

        internal fun logAnalytic(
            action: String,
            fireBasePropertiesMap: Map<String, Any?>,
            kibanaProperties: JsonObject
        ) {
            executor.submit {
                logFirebaseAndKibanaRaw(
                    action,
                    fireBasePropertiesMap,
                    kibanaProperties
                )
            }
        }
    }
}
