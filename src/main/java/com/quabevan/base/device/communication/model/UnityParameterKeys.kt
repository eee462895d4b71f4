/*
 * Returns a fixed set of seventeen UnityParameter Key objects listed by hand. The receiver class
 * is never consulted, so each new key type must be added to this set.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.communication.model.UnityParameter.*
import kotlin.reflect.KClass

fun KClass<UnityParameter.Key<*>>.sealedObjectInstances() : Set<UnityParameter.Key<*>> {
	return setOf(
		BlockingUserCodeInSecure.Key,
		DeliveryMode.Key,
		DoorbellVolume.Key,
		HandingLock.Key,
		InsideIndicatorLight.Key,
		Language.Key,
		Light.Key,
		LowBatteryUnlock.Key,
		OldKeyTag.Key,
		OneTouchLock.Key,
		OperatingMode.Key,
		Relock.Key,
		Ringtone.Key,
		ShutdownTime.Key,
		SoundVolume.Key,
		VacationMode.Key,
		WrongCodeLimit.Key,
	)
}
