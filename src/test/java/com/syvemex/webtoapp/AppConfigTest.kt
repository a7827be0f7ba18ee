/*
 * Checks how AppConfig.load turns the config.json asset into an AppConfig. Each test puts the
 * asset text into the ConfigAsset shadow's static json field and compares the result with a fixed
 * defaults value. reset clears that field after every test so later tests read the bundled asset.
 */
package com.syvemex.webtoapp

import android.content.ContextWrapper
import android.content.res.Resources
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConfigAsset::class])
class AppConfigTest {
    /**
     * Expected result whenever a key is missing or unusable. The booleans follow the order
     * pullToRefresh, loader, fullScreenMode, navigationButtons, externalLinksInBrowser,
     * notificationsEnabled, as readsEveryKeyAsWritten shows by flipping each one.
     */
    private val defaults =
        AppConfig("App", "https://example.com", 0xFF4F46E5.toInt(), true, true, false, false, true, false)

    private fun load(json: String): AppConfig {
        // Must be set before the call, because AppConfig.load reads the asset through the
        // application's AssetManager at call time.
        ConfigAsset.json = json
        return AppConfig.load(RuntimeEnvironment.getApplication())
    }

    @After
    fun reset() {
        ConfigAsset.json = null
    }

    @Test
    fun readsEveryKeyAsWritten() {
        val config = load(
            """{"appName":"Shop","websiteUrl":"https://shop.example.com","themeColor":"#0A0B0C",
            "features":{"pullToRefresh":false,"loader":false,"fullScreenMode":true,
            "navigationButtons":true,"externalLinksInBrowser":false,"notificationsEnabled":true}}"""
        )
        assertEquals(
            AppConfig("Shop", "https://shop.example.com", 0xFF0A0B0C.toInt(), false, false, true, true, false, true),
            config
        )
    }

    @Test
    fun missingKeysFeaturesAndBlankUrlTakeDefaults() {
        assertEquals(defaults, load("{}"))
        // A whitespace-only URL counts as missing, and features given as an array instead of an
        // object is ignored as a whole.
        assertEquals(defaults, load("""{"websiteUrl":"  ","features":[true]}"""))
        // A partial features object changes only the listed flag; the other five keep their
        // defaults.
        assertEquals(defaults.copy(navigationButtons = true), load("""{"features":{"navigationButtons":true}}"""))
    }

    @Test
    fun themeColorAcceptsOnlyRrggbb() {
        // Lower-case hex is accepted, and the alpha byte is forced to 0xFF.
        assertEquals(0xFFFFFFFF.toInt(), load("""{"themeColor":"#ffffff"}""").themeColor)
        // Rejected in turn: three digits, eight digits with alpha, non-hex letters, no leading
        // '#', and empty. The color is passed as the assertion message to name the failing case.
        for (color in listOf("#FFF", "#80FFFFFF", "#GGGGGG", "FFFFFFF", "")) {
            assertEquals(color, defaults.themeColor, load("""{"themeColor":"$color"}""").themeColor)
        }
    }

    @Test
    fun unreadableOrNonObjectConfigFallsBack() {
        assertEquals(defaults, load("[1, 2]"))
        assertEquals(defaults, load("not json"))
        ConfigAsset.json = null
        // The system Resources' assets have no config.json, and json is null, so the shadow passes
        // open through to the real manager and load must fall back.
        val noAssets = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = Resources.getSystem().assets
        }
        assertEquals(defaults, AppConfig.load(noAssets))
    }
}
