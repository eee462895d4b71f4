package com.quabevan.util.state.flags

/** A set of bit flags: combining two gives a new set, never a change of this one. */
interface Flag {
    val value: ULong

    /** Whether every bit of [other] is set here. */
    operator fun contains(other: Flag): Boolean

    operator fun plus(otherFlag: Flag): Flag
    operator fun minus(otherFlag: Flag): Flag
    infix fun and(otherFlag: Flag): Flag
    infix fun or(otherFlag: Flag): Flag
    fun inv(): Flag
    infix fun shl(bitCount: Int): Flag
    infix fun shr(bitCount: Int): Flag
}

/** A [Flag] that can also be changed in place. */
interface MutableFlag : Flag {
    fun asImmutableFlag(): Flag

    operator fun plusAssign(otherFlag: Flag)
    operator fun minusAssign(otherFlag: Flag)
    fun set(otherFlag: ULong)
    fun set(otherFlag: Number)
    fun set(otherFlag: Flag)

    override operator fun plus(otherFlag: Flag): MutableFlag
    override operator fun minus(otherFlag: Flag): MutableFlag
    override infix fun and(otherFlag: Flag): MutableFlag
    override infix fun or(otherFlag: Flag): MutableFlag
    override fun inv(): MutableFlag
    override infix fun shl(bitCount: Int): MutableFlag
    override infix fun shr(bitCount: Int): MutableFlag
}

/** Flags are equal when their bits are, whether mutable or not. */
abstract class AbsFlag : Flag {
    override fun equals(other: Any?): Boolean = other is Flag && other.value == value

    override fun hashCode(): Int = value.hashCode()
}

/** An unchangeable copy of [flag]'s bits. */
class FlagImpl(flag: Flag) : AbsFlag() {
    override val value: ULong = flag.value

    override fun contains(other: Flag): Boolean = (value and other.value) == other.value
    override fun plus(otherFlag: Flag): Flag = or(otherFlag)
    override fun minus(otherFlag: Flag): Flag = and(otherFlag.inv())
    override fun and(otherFlag: Flag): Flag = of(value and otherFlag.value)
    override fun or(otherFlag: Flag): Flag = of(value or otherFlag.value)
    override fun inv(): Flag = of(value.inv())
    override fun shl(bitCount: Int): Flag = of(value shl bitCount)
    override fun shr(bitCount: Int): Flag = of(value shr bitCount)
    override fun toString(): String = "FlagImpl(value=$value)"

    private fun of(bits: ULong): Flag = FlagImpl(MutableFlagImpl(bits))
}
