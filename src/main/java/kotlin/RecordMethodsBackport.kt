/*
 * Builds record-style hash codes from three longs, and record strings that pair
 * semicolon-separated attribute names with values by position.
 */
package kotlin

object RecordMethodsBackport {
    /**
     * Multiplies by 31 between terms, so for 1, 2, 3 the result is (1*31+2)*31+3 = 1026.
     */
    @JvmStatic
    fun combineLongHashes(a: Long, b: Long, c: Long): Int =
        (a.hashCode() * 31 + b.hashCode()) * 31 + c.hashCode()

    @JvmStatic
    fun buildRecordString(parts: Array<Any?>, type: Class<*>, attributes: String): String {
        // Trailing empty entries are dropped, as Java's String.split does
        val names = if (attributes.length == 0) emptyArray<String>() else attributes.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
        return buildString {
            append(type.simpleName)
            append("[")
            // parts must hold at least as many entries as names.
            for (index in names.indices) {
                append(names[index])
                append("=")
                append(parts[index])
                if (index != names.lastIndex) append(", ")
            }
            append("]")
        }
    }
}
