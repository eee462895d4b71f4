package com.brabefen.luna.utils.password

import java.nio.charset.Charset

class PasswordUtils {

    companion object {

        /**
         * Check if a string is "ASCII Compatible"
         * @return [ Boolean ]
         */
        fun isAscii(string: String): Boolean {
            // A new encoder is made on each call because a CharsetEncoder must not be shared
            // across threads. An empty string returns true.
            val asciiEncoder = Charset.forName("US-ASCII").newEncoder()
            return asciiEncoder.canEncode(string)
        }

        /**
         * Used to calculate which password criteria are missing from a given password.
         * @param password The password to check against.
         * @return The [PasswordComponent]s missing from the password.
         */
        fun missingPasswordComponents(password: String): List<PasswordComponent> {
            // Components are added in a fixed order: length, numbers, lower case, upper case,
            // special. An empty result means every criterion is met. Unlike passwordStrength,
            // there is no ASCII check.
            val missingComponents = mutableListOf<PasswordComponent>()

            if ((password.length >= 8).not()) {
                missingComponents.add(element = PasswordComponent.EightCharactersLong)
            }

            // matches() must cover the whole string, so the class is wrapped in .*? on both sides.
            // For example, "abc1" matches because one digit anywhere is enough.
            if (password.matches(Regex(".*?[0-9].*?")).not()) {
                missingComponents.add(element = PasswordComponent.Numbers)
            }

            if (password.matches(Regex(".*?[a-z].*?")).not()) {
                missingComponents.add(element = PasswordComponent.LowerCaseLetters)
            }

            if (password.matches(Regex(".*?[A-Z].*?")).not()) {
                missingComponents.add(element = PasswordComponent.UpperCaseLetters)
            }

            // Only this ASCII punctuation set counts. A space or a non-ASCII symbol does not.
            if (password.matches(Regex(".*?[!@#\$%^&*()_+|~=`{}\\[\\]:\";'<>?,./-].*?")).not()) {
                missingComponents.add(element = PasswordComponent.SpecialCharacters)
            }

            return missingComponents.toList()
        }

        /**
         * Used to calculate the overall strength of a password, on a scale from 0-4: one point
         * each for numbers, lower case letters, upper case letters and special characters.
         * Non-ASCII passwords and passwords shorter than 8 characters score 0.
         */
        fun passwordStrength(password: String): Int {
            // The ASCII and length checks return 0 before any class is counted. So "Ab1!" scores 0
            // despite having all four classes, while "abcdefgh" scores 1.
            return when {
                isAscii(password).not()
                -> {
                    0
                }
                (password.length >= 8).not() -> {
                    0
                }
                else->{
                    val hasNumbers = password.matches(Regex(".*?[0-9].*?"))
                    val hasLowerCase = password.matches(Regex(".*?[a-z].*?"))
                    val hasUpperCase = password.matches(Regex(".*?[A-Z].*?"))
                    val hasSymbols = password.matches(Regex(".*?[!@#\$%^&*()_+|~=`{}\\[\\]:\";'<>?,./-].*?"))

                    var strength = 0

                    if (hasNumbers) strength += 1
                    if (hasLowerCase) strength += 1
                    if (hasUpperCase) strength += 1
                    if (hasSymbols) strength += 1

                    return strength
                }
            }
        }
    }
}
