package kotlin.text

// The two stdlib pieces that j.kt names by their shrunk names: its base class and the radix check.
internal open class i

internal object a {
    /**
     * Returns radix unchanged when it is within 2..36; any other value throws
     * IllegalArgumentException.
     */
    fun b(radix: Int): Int {
        if (radix !in Character.MIN_RADIX..Character.MAX_RADIX)
            throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
        return radix
    }
}
