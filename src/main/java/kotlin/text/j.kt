package kotlin.text

/**
 * Number parsing helpers that return `null` instead of throwing on invalid input.
 **/
internal open class j : i() {
    companion object {
        /**
         * Parses the [string] as a signed [Int] number and returns the result,
         * or `null` if the string is not a valid representation of a number.
         */
        @JvmStatic
        fun f(string: String): Int? = g(string, radix = 10)

        /**
         * Parses the [string] as a signed [Int] number in the given [radix] and returns the result,
         * or `null` if the string is not a valid representation of a number.
         */
        @JvmStatic
        fun g(string: String, radix: Int): Int? {
            a.b(radix)

            val length = string.length
            if (length == 0) return null

            var negative = false
            var start = 0
            // Digits accumulate as a negative value because the negative range holds one more
            // value than the positive range. Positive input may reach only -Int.MAX_VALUE before
            // the final negation.
            var limit = -0x7FFFFFFF

            val firstChar = string[0]
            // Any character that sorts below '0' is checked as a sign; a lone sign with no digits
            // is rejected.
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (length == 1) return null
                start = 1
                when (firstChar) {
                    '-' -> {
                        negative = true
                        // Only a '-' sign lets the total reach Int.MIN_VALUE, so "-2147483648"
                        // parses while "2147483648" returns null.
                        limit = Int.MIN_VALUE
                    }
                    '+' -> Unit
                    else -> return null
                }
            }
            val limitForMaxRadix = -59652323

            // multmin starts at this value and is replaced by limit / radix the first time result
            // drops below it, so the division runs only for long inputs.
            var multmin = limitForMaxRadix
            var result = 0
            for (i in start until length) {
                val digit = Character.digit(string[i].code, radix)
                if (digit < 0) return null
                // If result is already below limit / radix, multiplying by radix would pass the
                // limit, so the string is rejected.
                if (result < multmin) {
                    if (multmin == limitForMaxRadix) {
                        multmin = limit / radix
                        if (result < multmin) return null
                    } else {
                        return null
                    }
                }
                result *= radix
                // Checking against limit + digit before subtracting keeps result from wrapping.
                // For example, "-12" builds 0, then -1, then -12.
                if (result < limit + digit) {
                    return null
                }
                result -= digit
            }
            // Negation is safe here because a positive result was held to no less than
            // -Int.MAX_VALUE.
            return if (negative) result else -result
        }

        /**
         * Parses the [string] as a [Long] number and returns the result,
         * or `null` if the string is not a valid representation of a [Long] number.
         */
        @JvmStatic
        fun h(string: String): Long? {
            val radix = 10
            a.b(radix)

            val length = string.length
            if (length == 0) return null

            var negative = false
            var start = 0
            // This follows the same negative accumulation as the Int version, using Long bounds
            // and base 10 only.
            var limit = -Long.MAX_VALUE

            val firstChar = string[0]
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (length == 1) return null

                start = 1
                when (firstChar) {
                    '-' -> {
                        negative = true
                        limit = Long.MIN_VALUE
                    }
                    '+' -> Unit
                    else -> return null
                }
            }

            val limitForMaxRadix = -256204778801521550

            var multmin = limitForMaxRadix
            var result = 0L
            for (i in start until length) {
                val charCode = string[i].code
                val digit = Character.digit(charCode, radix)
                if (digit < 0) return null
                // result is rejected once it is past limit / radix, before it is multiplied.
                if (result < multmin) {
                    if (multmin == limitForMaxRadix) {
                        multmin = limit / radix
                        if (result < multmin) return null
                    } else {
                        return null
                    }
                }
                result*= radix
                if (result < limit + digit) {
                    return null
                }
                result -= digit
            }
            return if (negative) result else -result
        }
    }
}
