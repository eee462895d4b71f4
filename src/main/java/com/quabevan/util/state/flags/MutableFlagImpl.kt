/*
 * Holds a 64-bit set of bit flags that can be changed in place. The Assign operators and the set
 * overloads overwrite the stored value. plus, minus, and, or, inv and the shifts leave this
 * instance unchanged and return a new MutableFlagImpl. Parcelize writes and restores only mFlag,
 * because it is the primary constructor's sole property.
 */
package com.quabevan.util.state.flags

import android.os.Parcel
import android.os.Parcelable
import com.quabevan.util.toULongValue
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MutableFlagImpl constructor(private var mFlag: ULong) : AbsFlag(), MutableFlag, Parcelable {
	/**
	 * Int.toULong sign-extends, so -1 gives all 64 bits set rather than only the low 32.
	 */
	constructor(flags: Int) : this(flags.toULong())
	constructor(baseFlag: Flag): this(baseFlag.value)
	// The Unit parameter keeps this constructor apart from the ULong one on the JVM.
	constructor(flags: Long, unused: Unit = Unit) : this(flags.toULong())

	override val value: ULong get() = mFlag




	
	override fun asImmutableFlag(): Flag {
		return FlagImpl(this)
	}





	/**
	 * Checks if all of the flags in [other] are set in this [MutableFlag]
	 */
	override fun contains(other: Flag): Boolean {
		// Example: stored 0b1011 contains 0b0011 but not 0b0110. An empty other (0) is always
		// contained.
		return (mFlag and other.value) == other.value
	}
	
	
	
	override operator fun plus(otherFlag: Flag): MutableFlag {
		return or(otherFlag)
	}
	
	override operator fun plusAssign(otherFlag: Flag) {
		mFlag = mFlag or otherFlag.value
	}
	
	override operator fun minus(otherFlag: Flag): MutableFlag {
		// Example: 0b1011 minus 0b0010 gives 0b1001, because only the bits of otherFlag are
		// cleared.
		return and(otherFlag.inv())
	}
	
	override operator fun minusAssign(otherFlag: Flag) {
		mFlag = mFlag and otherFlag.value.inv()
	}
	
	override fun set(otherFlag: ULong) {
		mFlag = otherFlag
	}
	
	override fun set(otherFlag: Number) {
		mFlag = otherFlag.toULongValue()
	}
	
	override fun set(otherFlag: Flag) {
		mFlag = otherFlag.value
	}
	
	override infix fun and(otherFlag: Flag): MutableFlag {
		return MutableFlagImpl(mFlag and otherFlag.value)
	}
	
	override fun inv(): MutableFlag {
		return MutableFlagImpl(mFlag.inv())
	}
	
	override infix fun or(otherFlag: Flag): MutableFlag {
		return MutableFlagImpl(mFlag or otherFlag.value)
	}
	
    /**
     * Only the low six bits of bitCount are used, so a shift of 64 acts as a shift of 0.
     */
    override fun shl(bitCount: Int): MutableFlag {
		return MutableFlagImpl(mFlag shl bitCount)
	}
	
    /**
     * ULong shr is a logical shift, so the top bits fill with zeros.
     */
    override fun shr(bitCount: Int): MutableFlag {
		return MutableFlagImpl(mFlag shr bitCount)
	}

	/**
	 * Delegates to AbsFlag instead of the data-class equality, so comparison follows the base
	 * class rather than mFlag alone.
	 */
	override fun equals(other: Any?): Boolean {
		return super.equals(other)
	}

	override fun hashCode(): Int {
		return super.hashCode()
	}




	
	override fun toString(): String {
		return "MutableFlagImpl(mFlag=${mFlag})"
	}
}
