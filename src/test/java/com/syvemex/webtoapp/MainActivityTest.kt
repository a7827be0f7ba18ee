/*
 * Drives MainActivity under Robolectric with a config.json written per test through the
 * ConfigAsset shadow, then checks the WebView, its settings, the window and the overlay views.
 * launch builds the JSON and runs the activity through setup. The getters below always read from
 * the current controller, so after a second launch in one test they point at the new activity and
 * WebView. The WebViewClient and WebChromeClient come from the WebView's shadow and are called
 * directly to play page events, and reset clears the shared asset text after each test.
 */
package com.syvemex.webtoapp

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConfigAsset::class])
class MainActivityTest {
    private val home = "https://shop.example.com/start"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * Reading the client from the shadow lets tests fire page callbacks without any network or
     * rendering.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val progress get() = shadowOf(webView).webChromeClient
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun shows(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** Launches MainActivity with a config.json of [appName], [url], [color] and these feature flags. */
    private fun launch(
        vararg features: Pair<String, Boolean>,
        appName: String = "My Shop!",
        url: String = home,
        color: String = "#123456",
    ) {
        // For example ("loader" to false) becomes "loader":false; with no pairs the features
        // object is empty and every flag takes its default.
        val flags = features.joinToString(",") { "\"${it.first}\":${it.second}" }
        // Values are pasted in without escaping, so test arguments must not contain quotes or
        // backslashes.
        ConfigAsset.json =
            """{"appName":"$appName","websiteUrl":"$url","themeColor":"$color","features":{$flags}}"""
        // Replaces the controller, so every getter above now reaches the newly created activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asserts that returning true happens exactly when an activity was started for that same URI,
     * so true means the link was both intercepted and handed off.
     */
    private fun routesOut(url: String): Boolean {
        val out = client.shouldOverrideUrlLoading(webView, request(url))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(out, started?.data == Uri.parse(url))
        return out
    }

    @After
    fun reset() {
        ConfigAsset.json = null
    }

    @Test
    fun launchLoadsBundledWebsite() {
        // With json null the shadow serves the project's own bundled config.json.
        ConfigAsset.json = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" WebToAppApp/1.0"))
    }

    @Test
    fun startLoadsWebsiteWithSettingsAndUserAgent() {
        launch()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // "My Shop!" gives the suffix " MyShopApp/1.0", so the space and '!' are dropped from
            // the name.
            assertTrue(userAgentString.endsWith(" MyShopApp/1.0"))
        }
        // A name with no letters or digits falls back to the WebToApp name in the agent.
        launch(appName = "!! ?")
        assertTrue(webView.settings.userAgentString.endsWith(" WebToAppApp/1.0"))
    }

    @Test
    fun recreationRestoresStateInsteadOfLoadingAgain() {
        launch()
        controller.recreate()
        // The recreated WebView loaded nothing, so its state came from the saved instance rather
        // than a new loadUrl.
        assertNull(shadowOf(webView).lastLoadedUrl)
        // With no page committed, a refresh loads the home URL rather than reloading.
        refresh()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun statusBarTakesThemeColor() {
        launch()
        assertEquals(0xFF123456.toInt(), activity.window.statusBarColor)
    }

    @Test
    fun fullScreenHidesSystemBarsAndLeavesStatusBarUncoloured() {
        launch("fullScreenMode" to true)
        val insets = activity.window.insetsController!!
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // Zero in both bits means status and navigation bars were both asked to hide.
        assertEquals(0, insets.requestedVisibleTypes and bars)
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            insets.systemBarsBehavior
        )
        // In full screen the theme color is not applied to the status bar.
        assertNotEquals(0xFF123456.toInt(), activity.window.statusBarColor)
    }

    @Test
    fun loaderShowsSpinnerUntilFirstPageAndBarOnlyMidLoad() {
        launch()
        assertTrue(shows(R.id.initialSpinner))
        // Mid-load progress shows the bar with that value, and 100 hides it; the first-load
        // spinner stays until onPageFinished.
        progress.onProgressChanged(webView, 40)
        assertTrue(shows(R.id.progressBar))
        assertEquals(40, view<ProgressBar>(R.id.progressBar).progress)
        progress.onProgressChanged(webView, 100)
        assertFalse(shows(R.id.progressBar))
        client.onPageFinished(webView, home)
        assertFalse(shows(R.id.initialSpinner))

        launch("loader" to false)
        assertFalse(shows(R.id.initialSpinner))
        // With the loader off, the bar stays hidden and its progress is never updated from 0.
        progress.onProgressChanged(webView, 40)
        assertFalse(shows(R.id.progressBar))
        assertEquals(0, view<ProgressBar>(R.id.progressBar).progress)
    }

    private fun refresh() {
        // SwipeRefreshLayout keeps its listener in a private field, so reflection is used to fire
        // onRefresh without a touch gesture. This depends on the field keeping that name in the
        // library.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        (field.get(view(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun pullToRefreshFollowsConfigAndReloads() {
        launch("pullToRefresh" to true)
        assertTrue(view<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled)
        refresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        launch("pullToRefresh" to false)
        assertFalse(view<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled)
    }

    @Test
    fun navigationBarFollowsHistoryAndButtons() {
        launch()
        // Without the navigationButtons flag, both the bar and its divider stay hidden.
        assertFalse(shows(R.id.navBar) || shows(R.id.navDivider))

        launch("navigationButtons" to true)
        assertTrue(shows(R.id.navBar) && shows(R.id.navDivider))
        val back = view<ImageButton>(R.id.btnBack)
        val forward = view<ImageButton>(R.id.btnForward)
        assertFalse(back.isEnabled || forward.isEnabled)
        // Disabled buttons are dimmed to 0.35 alpha; enabled ones go back to 1.
        assertEquals(0.35f, back.alpha)
        shadowOf(webView).pushEntryToHistory("https://shop.example.com/a")
        shadowOf(webView).pushEntryToHistory("https://shop.example.com/b")
        // The button states change only after a page-finished callback, so each history change is
        // followed by onPageFinished.
        client.onPageFinished(webView, "https://shop.example.com/b")
        assertTrue(back.isEnabled)
        assertEquals(1f, back.alpha)
        back.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // After goBack the shadow's history sits on the first entry: forward is possible and back
        // is not.
        client.onPageFinished(webView, "https://shop.example.com/a")
        assertTrue(forward.isEnabled)
        assertFalse(back.isEnabled)

        view<ImageButton>(R.id.btnRefresh).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Changes the last loaded URL so the home click is shown to load the home address again.
        webView.loadUrl("https://shop.example.com/other")
        view<ImageButton>(R.id.btnHome).performClick()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linksRouteByScheme() {
        launch()
        // mailto and tel leave the app. The home host, its subdomain and a relative path stay.
        // Another host leaves because externalLinksInBrowser is on by default.
        assertTrue(routesOut("mailto:team@example.com"))
        assertTrue(routesOut("tel:+123456"))
        assertFalse(routesOut("https://shop.example.com/cart"))
        assertFalse(routesOut("https://m.shop.example.com/"))
        assertFalse(routesOut("/relative/path"))
        assertTrue(routesOut("https://other.org/"))
    }

    @Test
    fun externalLinksStayWhenOffOrWithoutHomeHostOrHandler() {
        launch("externalLinksInBrowser" to false)
        assertFalse(routesOut("https://other.org/"))
        // about:blank has no host to compare against, so even foreign links stay in the WebView.
        launch(url = "about:blank")
        assertFalse(routesOut("https://other.org/"))
        launch()
        // Makes startActivity fail when no activity resolves the intent. With no browser
        // available, the link is kept in the WebView.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.org/")))
    }

    private fun channel() =
        activity.getSystemService(NotificationManager::class.java).getNotificationChannel("general")

    @Test
    fun notificationsCreateChannelAndAskPermissionOnlyWhenEnabled() {
        launch()
        assertNull(channel())
        // With notifications off by default, no permission request is made.
        assertNull(shadowOf(activity).lastRequestedPermission)

        launch("notificationsEnabled" to true)
        val channel = channel()!!
        assertEquals(activity.getString(R.string.notification_channel_name), channel.name)
        assertEquals(
            activity.getString(R.string.notification_channel_description),
            channel.description
        )
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        )
    }

    @Test
    fun loadErrorsShowOfflinePanelUntilRetry() {
        launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed sub-resource (not main frame) must not show the offline panel.
        client.onReceivedError(webView, request("https://shop.example.com/a.png", false), error)
        assertFalse(shows(R.id.offlinePanel))

        // Sets a refresh in progress and a partial load first, to prove that a main-frame error
        // clears both.
        view<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        progress.onProgressChanged(webView, 50)
        client.onReceivedError(webView, request(home), error)
        assertTrue(shows(R.id.offlinePanel))
        assertFalse(shows(R.id.initialSpinner) || shows(R.id.progressBar))
        assertFalse(view<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        // Starting the same failed URL again keeps the panel up.
        client.onPageStarted(webView, home, null)
        assertTrue(shows(R.id.offlinePanel))

        // Retry hides the panel and reloads the WebView.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(shows(R.id.offlinePanel))
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A failed load that finished, then a page the user navigates to: the panel goes.
        client.onReceivedError(webView, request(home), error)
        client.onPageFinished(webView, home)
        client.onPageStarted(webView, "https://shop.example.com/b", null)
        assertFalse(shows(R.id.offlinePanel))
    }

    @Test
    fun sslErrorCancelsAndShowsOfflinePanel() {
        launch()
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // The handler is expected to be cancelled rather than told to proceed, and the failure
        // shown as offline.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, home))
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertTrue(shows(R.id.offlinePanel))
    }

    @Test
    fun systemBackGoesBackInWebViewElseLeaves() {
        launch()
        shadowOf(webView).setCanGoBack(true)
        // onBackPressed goes through the activity's back handling: it goes back in the WebView
        // while there is history, and finishes the activity otherwise.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleReachesWebView() {
        launch()
        val first = activity
        val firstWebView = webView
        controller.pause()
        assertTrue(shadowOf(firstWebView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(firstWebView).wasOnResumeCalled())

        // Returning true marks the crash as handled. Idling the main looper runs the queued work
        // that replaces the activity, destroys the old WebView and detaches it from its parent.
        assertTrue(client.onRenderProcessGone(firstWebView, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(first, activity)
        assertTrue(shadowOf(firstWebView).wasDestroyCalled())
        assertNull(firstWebView.parent)
        assertNotNull(webView)
    }
}
