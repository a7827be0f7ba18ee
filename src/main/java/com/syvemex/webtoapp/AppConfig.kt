/*
 * Turns the bundled JSON asset into a settings object, mapping each key to a field with its own
 * default. Read or parse failures are logged and yield the same values as fallback, so load never
 * throws to its caller. Feature flags sit under a nested features object, while name, URL and
 * color are top-level keys.
 */
package com.syvemex.webtoapp

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * App configuration read from the bundled assets/config.json.
 */
data class AppConfig(
    val appName: String,
    val websiteUrl: String,
    val themeColor: Int,
    val pullToRefresh: Boolean,
    val loader: Boolean,
    val fullScreenMode: Boolean,
    val navigationButtons: Boolean,
    val externalLinksInBrowser: Boolean,
    val notificationsEnabled: Boolean,
) {
    companion object {
        private const val TAG = "AppConfig"
        private const val ASSET_NAME = "config.json"
        private const val DEFAULT_URL = "https://example.com"
        // Default theme color (0xFF4F46E5), used if themeColor is missing or malformed.
        private const val DEFAULT_THEME_COLOR = 0xFF4F46E5.toInt()

        fun load(context: Context): AppConfig {
            // A missing or unreadable asset returns fallback from load at once, skipping JSON
            // parsing.
            val json = try {
                context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.e(TAG, "Could not read $ASSET_NAME, using defaults", e)
                return fallback()
            }

            return try {
                val root = JSONObject(json)
                // A missing features object becomes an empty one, so every flag below takes its
                // default.
                val features = root.optJSONObject("features") ?: JSONObject()
                // A blank websiteUrl, not only an absent one, is replaced by DEFAULT_URL.
                AppConfig(
                    appName = root.optString("appName", "App"),
                    websiteUrl = root.optString("websiteUrl", DEFAULT_URL).ifBlank { DEFAULT_URL },
                    themeColor = parseColor(root.optString("themeColor", "")),
                    pullToRefresh = features.optBoolean("pullToRefresh", true),
                    loader = features.optBoolean("loader", true),
                    fullScreenMode = features.optBoolean("fullScreenMode", false),
                    navigationButtons = features.optBoolean("navigationButtons", false),
                    externalLinksInBrowser = features.optBoolean("externalLinksInBrowser", true),
                    notificationsEnabled = features.optBoolean("notificationsEnabled", false),
                )
            } catch (e: Exception) {
                Log.e(TAG, "Could not parse $ASSET_NAME, using defaults", e)
                fallback()
            }
        }

        /**
         * Accepts only the #RRGGBB form and makes the six hex digits opaque by OR-ing in a full
         * alpha byte, e.g. "#112233" gives 0xFF112233. Any other length, or text that is not hex,
         * gives the default.
         */
        private fun parseColor(value: String): Int =
            if (value.startsWith("#") && value.length == 7) {
                try {
                    (0xFF000000.toInt() or value.substring(1).toInt(16))
                } catch (e: NumberFormatException) {
                    DEFAULT_THEME_COLOR
                }
            } else {
                DEFAULT_THEME_COLOR
            }

        /**
         * Holds the same values as the per-key defaults used in load.
         */
        private fun fallback() = AppConfig(
            appName = "App",
            websiteUrl = DEFAULT_URL,
            themeColor = DEFAULT_THEME_COLOR,
            pullToRefresh = true,
            loader = true,
            fullScreenMode = false,
            navigationButtons = false,
            externalLinksInBrowser = true,
            notificationsEnabled = false,
        )
    }
}
