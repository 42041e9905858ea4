/*
 * Maps free-form country strings to two-letter ISO codes, accepting the code itself, the
 * three-letter code, or the English or Russian country name, ignoring case and surrounding spaces.
 */
package com.elledor.tv

import java.util.Locale

internal object TvCountries {
    private val aliases by lazy {
        buildMap {
            Locale.getISOCountries().forEach { code ->
                val locale = Locale("", code)
                listOf(code, locale.isO3Country, locale.getDisplayCountry(Locale.ENGLISH), locale.getDisplayCountry(Locale("ru")))
                    .forEach { put(it.trim().uppercase(), code) }
            }
            // Added after the loop, so it wins over any earlier entry with the same key.
            put("UK", "GB")
        }
    }

    fun iso(raw: String): String {
        val value = raw.trim().uppercase()
        // Unknown input is returned trimmed and upper-cased rather than rejected.
        return aliases[value] ?: value
    }
}
