/*
 * Stand-in for the Matter onboarding-payload library (chip.onboardingpayload), which no registry
 * serves. Only what the app calls: base38Decode, which turns the Base-38 text of a Matter QR code
 * ("MT:" stripped) back into its bytes (5 characters for 3 bytes, 4 for 2, 2 for 1, least
 * significant character first), and the exception it throws on text that isn't Base-38.
 */
package chip.onboardingpayload

class OnboardingPayloadException(message: String) : Exception(message)

private const val BASE38_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-."

fun base38Decode(base38: String): ArrayList<Byte> {
    val result = ArrayList<Byte>()
    var start = 0
    while (start < base38.length) {
        val chunk = base38.substring(start, minOf(start + 5, base38.length))
        val bytes = when (chunk.length) {
            5 -> 3
            4 -> 2
            2 -> 1
            else -> throw OnboardingPayloadException("Invalid Base-38 length")
        }
        var value = 0L
        for (c in chunk.reversed()) {
            val digit = BASE38_CHARS.indexOf(c)
            if (digit < 0) throw OnboardingPayloadException("Invalid Base-38 character '$c'")
            value = value * 38 + digit
        }
        if (value >= 1L shl (8 * bytes)) throw OnboardingPayloadException("Base-38 chunk out of range")
        repeat(bytes) {
            result.add((value and 0xff).toByte())
            value = value shr 8
        }
        start += 5
    }
    return result
}
