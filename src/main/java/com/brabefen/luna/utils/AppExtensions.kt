/*
 * Grows rectangles in place, opens this app's system settings, checks runtime permissions and
 * collects a flow from a composable only while its lifecycle is in a given state. The helpers
 * share nothing except the default logger.
 */
package com.brabefen.luna.utils

import android.graphics.RectF
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val LOG: Logger = LoggerFactory.getLogger("KtExtensions")

// Small extensions that stand apart from KtExtensions.kt, so that their callers do not wait on it.

val doNothing0: () -> Unit = {}
val doNothing0Composable: @Composable () -> Unit = {}

fun Context.openAppSettings() {
    // The "package" URI built from packageName makes the settings screen open on this app's own
    // details page.
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { settingsIntent ->
        settingsIntent.data = Uri.fromParts("package", packageName, null)
        startActivity(settingsIntent)
    }
}

/** The call form of [Context.openAppSettings]. */
@JvmName("openSettingsOfApp")
fun openAppSettings(context: Context) = context.openAppSettings()

/**
 * True only when every permission is granted. An empty array gives true, since all() over no items
 * is true.
 */
inline fun Context.arePermissionsGranted(permissions: Array<String>) = permissions.all { perm -> PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm) }

/**
 * Returns true as soon as one of the [permissions] needs a rationale.
 */
fun Activity.shouldShowRequestPermissionsRationale(
    permissions: List<String>,
    log: Logger = LOG
): Boolean {
    // Stops at the first permission that needs a rationale and skips logging the rest. An empty
    // list gives false.
    for (permission in permissions) {
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        log.debug("$permission: ${if (showRationale) "show rationale" else "don't show rationale"}")
        if (showRationale) {
            return true
        }
    }
    return false
}

@Composable
fun <T> Flow<T>.collectOnLifecycle(
    state: Lifecycle.State = Lifecycle.State.STARTED,
    collector: FlowCollector<T>
) {
    // A new collector passed on recomposition is stored here without restarting the effect. It is
    // read only when the block below starts again.
    val currentCollector = rememberUpdatedState(collector)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // The effect restarts when the flow or the lifecycle changes. repeatOnLifecycle cancels
    // collection below [state] and starts a fresh collect when the lifecycle returns to it.
    LaunchedEffect(this, lifecycle) {
        lifecycleOwner.repeatOnLifecycle(state) {
            this@collectOnLifecycle.collect(currentCollector.value)
        }
    }
}

/**
 * An extension on RectF which expands it to the bounds of a Circle that would fully encompass the Rectangle
 */
fun RectF.encapsulatingCircle(roundUp: Boolean = false) {
    val currentWidth = width()
    val currentHeight = height()

    // A 6 by 8 rect gives a diameter of 10 and padding of 1 and 2. The rect becomes 10 by 10
    // around the same centre.
    val diameter = hypot(currentWidth, currentHeight)

    val widthPadding = (diameter - currentWidth) / 2f
    val heightPadding = (diameter - currentHeight) / 2f

    this.left = left - widthPadding
    this.right += widthPadding

    this.top = top - heightPadding
    this.bottom += heightPadding

    if (roundUp) {
        // Rounding goes outward, so the rect never shrinks below the circle.
        this.left = floor(this.left.toDouble()).toFloat()
        this.right = ceil(this.right.toDouble()).toFloat()
        this.top = floor(this.top.toDouble()).toFloat()
        this.bottom = ceil(this.bottom.toDouble()).toFloat()
    }
}

inline fun RectF.inflateBy(valueX: Float, valueY: Float) {
    // Half goes to each side, so the width grows by valueX in all. For example, valueX 4 moves
    // left and right out by 2 each.
    val halfValueX = valueX / 2
    val halfValueY = valueY / 2
    left -= halfValueX
    right += halfValueX
    top -= halfValueY
    bottom += halfValueY
}
