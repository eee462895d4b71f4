package com.brabefen.luna.utils.password

import kotlin.reflect.full.isSubclassOf

/**
 * An abstract class representing a criterion that must be met in order for a password to be
 * considered "strong." The class is sealed, so its sub-classes are the fixed set declared here.
 */
sealed class PasswordComponent {

    object EightCharactersLong : PasswordComponent()

    object Numbers : PasswordComponent()

    object LowerCaseLetters : PasswordComponent()

    object UpperCaseLetters : PasswordComponent()

    object SpecialCharacters : PasswordComponent()

    /**
     * The companion object is itself a nested class but not a subclass, so the filter drops it.
     * Only object subclasses remain, because filterIsInstance discards null objectInstance values.
     */
    companion object {
        /**
         * A list of instances of each of this class's sub-classes.
         */
        val nestedClasses: List<PasswordComponent> = PasswordComponent::class.nestedClasses
            .filter { it.isSubclassOf(PasswordComponent::class) }
            .map { it.objectInstance }
            .filterIsInstance<PasswordComponent>()
    }
}
