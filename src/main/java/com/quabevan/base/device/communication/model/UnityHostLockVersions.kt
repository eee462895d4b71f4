/*
 * Holds raw version numbers for a main CPU and three further targets, and formats each pair of mp
 * and test numbers into a dotted string. The otaUpgradable fields are stored but take no part in
 * the formatting here.
 */
package com.quabevan.base.device.communication.model

data class UnityHostLockVersions(
	val mainCPUmpVersion: Long,
	val mainCPUtestVersion: Long,
	val mainCPUotaUpgradable: Long,
	val target2mpVersion: Long,
	val target2testVersion: Long,
	val target2otaUpgradable: Long,
	val target3mpVersion: Long,
	val target3testVersion: Long,
	val target3otaUpgradable: Long,
	val target4mpVersion: Long,
	val target4testVersion: Long,
	val target4otaUpgradable: Long,
) {

	val mainCpuVersion: String get() {
		return formatVersion(mainCPUmpVersion, mainCPUtestVersion)
	}

	val target2Version: String get() {
		return formatVersion(target2mpVersion, target2testVersion)
	}

	val target3Version: String get() {
		return formatVersion(target3mpVersion, target3testVersion)
	}

	val target4Version: String get() {
		return formatVersion(target4mpVersion, target4testVersion)
	}

	fun formatVersion(mpVersion: Long, testVersion: Long): String {
		// Only the case where both numbers are zero counts as undefined.
		if (mpVersion == 0L && testVersion == 0L)
			return "undefined"
		// The last decimal digit of the mp number becomes the middle part, so mp 23 and test 5
		// give 2.3.5.
		return (mpVersion / 10).toString() + '.' + mpVersion % 10 + '.' + testVersion
	}

	override fun toString(): String {
		return "UnityHostLockVersions(mainCpuVersion=$mainCpuVersion, target2Version=$target2Version, target3Version=$target3Version, target4Version=$target4Version)"
	}
}
