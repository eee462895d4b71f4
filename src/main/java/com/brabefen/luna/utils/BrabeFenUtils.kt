package com.brabefen.luna.utils

import com.brabefen.luna.BuildConfig
import android.app.Activity
import com.brabefen.luna.R
import com.brabefen.luna.system.authentication.AuthenticationOperation
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.ThrowableProxy
import ch.qos.logback.core.AppenderBase
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.ResOrString
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.google.common.collect.ArrayListMultimap
import com.brabefen.luna.utils.accessManagement.AccessManagementHelper
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTimeZone
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClient
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupFlowMetrics
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.crashlytics.CrashlyticsHelper
import java.io.File
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.system.LunaConfig
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.regex.Pattern
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/** App-wide helpers. */
object BrabeFenUtils {

    @JvmField
    val PATTERN_QUOTE: Pattern = Pattern.compile("\"")

    @JvmField
    val PATTERN_SPACE: Pattern = Pattern.compile("\\s+")

    /** How good a Wi-Fi signal is. */
    enum class RssiResult {
        GOOD,
        OKAY,
        BAD;

        companion object {
            @JvmStatic
            fun fromRssi(rssi: Int): RssiResult = when {
                rssi > -60 -> GOOD
                rssi > -75 -> OKAY
                else -> BAD
            }
        }
    }

    private const val MAX_LOG_LENGTH = 4000

    /** Whether this is the Gateman build, which defaults to Korea and keeps its own flows. */
    @JvmStatic
    fun isGatemanFlavor(): Boolean = BuildConfig.FLAVOR_TYPE == FlavorType.GATEMAN

    /** Module registration steps are shown whenever the cloud gives them for the device. */
    @JvmStatic
    fun supportsM2IRegistrationInstructions(): Boolean = true

    /** The user region check runs in the China builds, which offer setup in their own region only. */
    @JvmStatic
    fun supportCheckRegion(): Boolean = isChinaApp()

    /** After a sign-in: keeps the session (access token, user id) for the next start. */
    @JvmStatic
    fun fullyValidated() {
        LunaConfig.getConfig().save()
    }

    /**
     * An intent that opens the user's mail app on a new message with [subject] and [body];
     * [newTask] lets a context that is not a screen start it.
     */
    @JvmStatic
    fun createIntentForEmail(context: Context, subject: String, body: String, newTask: Boolean): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .apply { if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    /** The access token of the signed-in account, or null when no one is signed in. */
    /**
     * Sends the app's log to files under the files folder's "logs" directory (the ones
     * LogUtil zips for support), keeping at most [maxLogFiles] of them, and reports errors with their
     * exceptions (and other errors as breadcrumbs) to [crashlyticsHelper].
     */
    @JvmStatic
    fun configureLogback(context: Context, maxLogFiles: Int, crashlyticsHelper: CrashlyticsHelper) {
        val loggerContext = LoggerFactory.getILoggerFactory() as? LoggerContext ?: return
        loggerContext.reset()
        val directory = File(context.filesDir, "logs").apply { mkdirs() }
        val file = RollingFileAppender<ILoggingEvent>()
        file.context = loggerContext
        file.name = "FILE"
        file.file = File(directory, "luna.log").path
        val rolling = FixedWindowRollingPolicy()
        rolling.context = loggerContext
        rolling.setParent(file)
        rolling.fileNamePattern = File(directory, "luna.%i.log").path
        rolling.minIndex = 1
        rolling.maxIndex = maxOf(1, maxLogFiles - 1)
        rolling.start()
        val trigger = SizeBasedTriggeringPolicy<ILoggingEvent>()
        trigger.context = loggerContext
        trigger.setMaxFileSize(FileSize.valueOf("1MB"))
        trigger.start()
        val encoder = PatternLayoutEncoder()
        encoder.context = loggerContext
        encoder.pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
        encoder.start()
        file.rollingPolicy = rolling
        file.triggeringPolicy = trigger
        file.encoder = encoder
        file.start()
        val crashes = object : AppenderBase<ILoggingEvent>() {
            override fun append(event: ILoggingEvent) {
                if (!event.level.isGreaterOrEqual(Level.ERROR)) return
                val thrown = (event.throwableProxy as? ThrowableProxy)?.throwable
                if (thrown != null) crashlyticsHelper.recordException(thrown) else crashlyticsHelper.log(event.formattedMessage)
            }
        }
        crashes.context = loggerContext
        crashes.name = "CRASHLYTICS"
        crashes.start()
        val root = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
        root.level = Level.DEBUG
        root.addAppender(file)
        root.addAppender(crashes)
    }

    /** Reports a step of the keypad setup for the device [input] names. */
    @JvmStatic
    fun logPandoraSetupKibana(eventType: PandoraSetupEventType, input: CapabilitiesInput?) {
        PandoraSetupFlowMetrics.pandoraSetupFlowMetrics(eventType, input)
    }

    @JvmStatic
    fun chooseAccessToken(): String? = LunaConfig.getConfig().accessToken

    /** The app's cloud API. */
    @JvmStatic
    fun getBrabeFenAPI(): BrabeFenAPI = BrabeFenAPIRestAdapter.getAPI()

    /** A short hash of an id, so logs tell ids apart without showing them. */
    @JvmStatic
    fun idLogHash(id: String?): String = if (id == null) "null" else Integer.toHexString(id.hashCode())

    @JvmStatic
    fun runOnUiThread(activity: Activity?, runnable: Runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable)
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /** Disposes each disposable that is set and not disposed yet. */
    @JvmStatic
    fun safeUnsubscribe(vararg disposables: Disposable?) {
        for (disposable in disposables) {
            if (disposable != null && !disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    /** Opens this app's page in the system settings. */
    @JvmStatic
    fun getAppAndroidSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Luna.getApp().packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Whether [json] has [key] with one of [values] (any value when none is given). */
    @JvmStatic
    fun jsonHas(json: JsonObject?, key: String, vararg values: String): Boolean {
        val element = json?.get(key) ?: return false
        if (values.isEmpty()) return true
        return element.isJsonPrimitive && element.asString in values
    }

    @JvmStatic
    fun isFragmentDetached(fragment: Fragment?): Boolean =
        fragment == null || !fragment.isAdded || fragment.isDetached || fragment.activity == null

    @JvmStatic
    fun isActivityFinishing(activity: Activity?): Boolean = activity == null || activity.isFinishing || activity.isDestroyed

    @JvmStatic
    fun isScreenOn(context: Context?): Boolean =
        (context?.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: false

    @JvmStatic
    fun animateIn(view: View) {
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(200L).start()
    }

    @JvmStatic
    fun animateOut(view: View) = animateOut(view, 200)

    /** Fades [view] out over [durationMs] and then hides it. */
    @JvmStatic
    fun animateOut(view: View, durationMs: Int) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(durationMs.toLong()).withEndAction { view.visibility = View.GONE }.start()
    }

    @JvmStatic
    fun dpToPx(dp: Int, metrics: DisplayMetrics): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()

    @JvmStatic
    fun capitalizeString(value: String): String =
        value.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /** Whether a Wi-Fi name is the access point of one of the company's devices. */
    @JvmStatic
    fun containsAugustDevice(ssid: String?): Boolean {
        val name = ssid?.let { PATTERN_QUOTE.matcher(it).replaceAll("") } ?: return false
        return name.startsWith("August", ignoreCase = true) || name.startsWith("Yale", ignoreCase = true)
    }

    /** Whether a scanned network asks for a password. */
    @JvmStatic
    fun getScanResultSecurity(scanResult: ScanResult): Boolean {
        val capabilities = scanResult.capabilities ?: return false
        return listOf("WEP", "PSK", "EAP", "SAE").any { capabilities.contains(it) }
    }

    /** Index of the first item [predicate] accepts, or -1. */
    @JvmStatic
    fun <T> indexOf(items: List<T>, predicate: (T) -> Boolean): Int = items.indexOfFirst(predicate)

    @JvmStatic
    fun isValidEmail(email: CharSequence?): Boolean = !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** A person's first and last name as typed, without the spaces at either end. */
    @JvmStatic
    fun sanitizeName(firstName: CharSequence?, lastName: CharSequence?): android.util.Pair<ResOrString, ResOrString> =
        android.util.Pair(ResOrString(firstName.toString().trim()), ResOrString(lastName.toString().trim()))

    /** Whether [phoneNumber] (in international form) parses as a possible number. */
    @JvmStatic
    fun isLikelyValidPhoneNumber(phoneNumber: String?): Boolean {
        if (phoneNumber.isNullOrBlank()) return false
        return try {
            val util = PhoneNumberUtil.getInstance()
            util.isPossibleNumber(util.parse(phoneNumber, null))
        } catch (e: Exception) {
            false
        }
    }

    /** Whether [phoneNumber] is a possible number of its country. */
    @JvmStatic
    fun isLikelyValidPhoneNumber(phoneNumber: Phonenumber.PhoneNumber): Boolean =
        PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber)

    /** The number in E.164 form, as the cloud takes it; throws when it doesn't parse. */
    @JvmStatic
    fun formatPhoneNumberToBrabeFen(phoneNumber: String, countryCode: String): String {
        val util = PhoneNumberUtil.getInstance()
        return util.format(util.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.E164)
    }

    /** The phone's country (SIM or network, else the locale) as a two-letter code. */
    @JvmStatic
    fun getLocaleDefaultCountry(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
        val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
        return country.uppercase(Locale.ROOT)
    }

    /** "+1" for "US". */
    @JvmStatic
    fun getPrefixCodeForCountryCode(countryCode: String?): String =
        "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode?.uppercase(Locale.ROOT))

    /** An example mobile number of the country, in its national form, for a hint. */
    @JvmStatic
    fun getFormattedExampleFromCountryCode(countryCode: String?): String {
        val util = PhoneNumberUtil.getInstance()
        val example = util.getExampleNumberForType(countryCode?.uppercase(Locale.ROOT), PhoneNumberUtil.PhoneNumberType.MOBILE)
            ?: return ""
        return util.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
    }

    @JvmStatic
    fun setDevicePrimaryClipData(context: Context, label: CharSequence, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** The body of an HTTP error, or its message when there is none. */
    @JvmStatic
    fun getStringFromResponse(exception: HttpException): String =
        exception.response()?.errorBody()?.string() ?: exception.message()

    /**
     * Tells the user that [operation] needs the phone's own screen lock, which the phone lacks (the device
     * authentication could not run); [onDismiss] runs when the message is closed.
     */
    @JvmStatic
    fun showAuthenticationUnavailablePrompt(activity: Activity?, operation: AuthenticationOperation, onDismiss: Runnable?) {
        if (isActivityFinishing(activity)) return
        android.app.AlertDialog.Builder(activity)
            .setTitle(R.string.authentication_required)
            .setMessage(activity!!.getString(R.string.authentication_required_content, activity.getString(operation.content)))
            .setPositiveButton(R.string.common_ok, null)
            .setOnDismissListener { onDismiss?.run() }
            .show()
    }

    /** Logs a text longer than one log line can hold, in pieces. */
    @JvmStatic
    fun logLargeString(logger: Logger, value: String?) {
        if (value == null) return
        var start = 0
        while (start < value.length) {
            val end = minOf(value.length, start + MAX_LOG_LENGTH)
            logger.debug(value.substring(start, end))
            start = end
        }
    }

    /**
     * The devices of a user's access screen: one row each for the locks, the doorbells on no lock, the window systems
     * and the alarm hubs; every device (doorbells on a lock too when [includeLinkedDoorbells]); each lock's doorbells
     * by lock id.
     */
    @JvmStatic
    fun createPermissionsManagementLists(
        locks: List<Lock>,
        doorbells: List<Doorbell>,
        waSystems: List<WindowActuatorSystem>,
        alarmHubs: List<AlarmHub>,
        includeLinkedDoorbells: Boolean
    ): AccessManagementHelper {
        val lockIds = locks.map { it.id }.toSet()
        val linked = ArrayListMultimap.create<String, Doorbell>()
        val standalone = ArrayList<Doorbell>()
        for (doorbell in doorbells) {
            val lockId = doorbell.lockId
            if (lockId != null && lockId in lockIds) linked.put(lockId, doorbell) else standalone.add(doorbell)
        }
        val rows = ArrayList<AAEDevice>(locks).apply { addAll(standalone); addAll(waSystems); addAll(alarmHubs) }
        val devices = ArrayList<AAEDevice>(locks)
        devices.addAll(if (includeLinkedDoorbells) doorbells else standalone)
        devices.addAll(waSystems)
        devices.addAll(alarmHubs)
        return AccessManagementHelper(rows, devices, linked)
    }

    /** The time zone a lock's [rule] is shown in: the lock's, or the rule's own without a lock. */
    @JvmStatic
    fun resolveTimezones(lock: Lock?, rule: Rule): DateTimeZone =
        lock?.let { DateTimeZone.forTimeZone(it.lockTimezone) } ?: rule.timezone

    /** As [getRuleStringForSchedules], without the times of day: the dates of a temporary schedule, the days of a recurring one. */
    @JvmStatic
    fun getRuleStringForSchedulesWithoutTime(schedule: EntryCodeSchedule, label: String): ResOrString? {
        val rule = schedule.rule
        if (rule == null || rule.type == Rule.Type.ALWAYS) return ResOrString(R.string.always)
        val text = when (rule.type) {
            Rule.Type.TEMPORARY -> {
                val date = DateTimeFormat.mediumDate()
                date.print(rule.startTime.withZone(rule.timezone)) + " - " + date.print(rule.endTime.withZone(rule.timezone))
            }
            else -> rule.recurrenceDays.joinToString(" ") { it.abbr }
        }
        return ResOrString("$label $text".trim())
    }

    /** Takes [user] off every lock of [devices] in the cloud (the other devices keep no users of their own here). */
    @JvmStatic
    fun removeUserFromAllDevices(
        lifecycle: Lifecycle, activity: FragmentActivity?, user: User, house: House?, devices: List<AAEDevice>
    ): Completable = Observable.fromIterable(devices.filter { it.isLock })
        .concatMapSingle { BrabeFenAPIClient.removeUserFromLock(user, it.asLock) }
        .ignoreElements()
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * The text of a schedule after [label]: always, the dates of a temporary one, or the days and hours of a
     * recurring one.
     */
    @JvmStatic
    fun getRuleStringForSchedules(schedule: EntryCodeSchedule, label: String): ResOrString? {
        val rule = schedule.rule
        if (rule == null || rule.type == Rule.Type.ALWAYS) return ResOrString(R.string.always)
        val zone = rule.timezone
        val time = DateTimeFormat.shortTime()
        val text = when (rule.type) {
            Rule.Type.TEMPORARY -> {
                val date = DateTimeFormat.mediumDateTime()
                date.print(rule.startTime.withZone(zone)) + " - " + date.print(rule.endTime.withZone(zone))
            }
            else -> rule.recurrenceDays.joinToString(" ") { it.abbr } + " " + time.print(rule.startTime.withZone(zone)) + " - " + time.print(rule.endTime.withZone(zone))
        }
        return ResOrString("$label $text".trim())
    }
}
