/*
 * Maps each supported page language to a query-string value and an HTML lang tag, and picks a
 * default from the device's primary locale, using English when no locale is set.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.os.Build
import java.util.Locale

enum class AdvancedSettingsPageLanguage(
    val queryValue: String,
    val htmlLang: String
) {
    SIMPLIFIED("zh-Hans", "zh-CN"),
    TRADITIONAL("zh-Hant", "zh-Hant"),
    ENGLISH("en", "en");

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown value, a different casing or null
         * gives null.
         */
        fun fromQuery(queryValue: String?): AdvancedSettingsPageLanguage? {
            return entries.firstOrNull { it.queryValue == queryValue }
        }

        fun fromContext(context: Context): AdvancedSettingsPageLanguage {
            val primaryLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale
            } ?: Locale.ENGLISH

            // Any non-Chinese language gives ENGLISH; Chinese with a Hant script or region TW, HK
            // or MO gives TRADITIONAL; other Chinese, such as zh-CN or plain zh, gives SIMPLIFIED.
            return when {
                primaryLocale.language != Locale.CHINESE.language -> ENGLISH
                primaryLocale.toLanguageTag().contains("Hant", ignoreCase = true) -> TRADITIONAL
                primaryLocale.country.equals("TW", ignoreCase = true) ||
                    primaryLocale.country.equals("HK", ignoreCase = true) ||
                    primaryLocale.country.equals("MO", ignoreCase = true) -> TRADITIONAL
                else -> SIMPLIFIED
            }
        }
    }
}
