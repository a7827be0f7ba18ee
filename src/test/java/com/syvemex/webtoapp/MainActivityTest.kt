package com.syvemex.webtoapp

import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConfigAsset::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    private fun launch(json: String? = null) {
        ConfigAsset.json = json
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun reset() {
        ConfigAsset.json = null
    }

    @Test
    fun launchLoadsBundledWebsite() {
        launch()
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" WebToAppApp/1.0"))
    }
}
