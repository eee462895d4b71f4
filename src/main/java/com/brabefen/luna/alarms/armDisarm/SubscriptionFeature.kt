package com.brabefen.luna.alarms.armDisarm

import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.AlarmCellularInfo
import com.pelnetro.design.theme.Icons

/**
 * Represents an alarm feature that the user has purchased, or is feature that we want to provide more
 * info to the user about.
 */
sealed class SubscriptionFeature(
	open val status: Status
) {
	/**
	 * cellInfo defaults to null, so a Cellular can be built from its status alone.
	 */
	data class Cellular(
		override val status: Status,
		val cellInfo: AlarmCellularInfo? = null
	) : SubscriptionFeature(status)

	data class Monitoring(override val status: Status) : SubscriptionFeature(status)

	/**
	 * Every status needs a branch in both title and body for each feature type.
	 */
	enum class Status {
		NOT_SHOWN,
		NOT_ENABLED,
		ENABLED
	}

	/**
	 * Retrieves a [Icons] asset that visually represents the feature.
	 */
	val icon
		get() = when (this) {
			is Cellular -> Icons.CELLULAR
			is Monitoring -> Icons.SECURITY_GUARD
		}

	/**
	 * Retrieves a string id corresponding to the title to be displayed to the user.
	 */
	@get:StringRes
	@Suppress("MagicNumber")
	val title
		get() = when (this) {
			is Cellular -> when (status) {
				// NOT_SHOWN yields a null id here and in body, so callers must handle a nullable
				// title and skip the feature.
				Status.NOT_SHOWN -> null
				Status.NOT_ENABLED -> R.string.not_installed
				Status.ENABLED -> R.string.cellular
			}
			is Monitoring -> when (status) {
				Status.NOT_SHOWN -> null
				Status.NOT_ENABLED -> R.string.not_subscribed
				Status.ENABLED -> R.string.arm_disarm_24hr_service
			}
		}

	/**
	 * Retrieves a string id corresponding to the body to be displayed to the user.
	 */
	@get:StringRes
	@Suppress("MagicNumber")
	val body
		get() = when (this) {
			is Cellular -> when (status) {
				Status.NOT_SHOWN -> null
				Status.NOT_ENABLED -> R.string.cellular_not_enabled
				// An enabled cellular feature shows only its title, with no body text.
				Status.ENABLED -> null
			}
			is Monitoring -> when (status) {
				Status.NOT_SHOWN -> null
				Status.NOT_ENABLED -> R.string.monitoring_not_enabled
				Status.ENABLED -> R.string.luna_watches_24_7_video
			}
		}
}
