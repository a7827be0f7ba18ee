/*
 * Hosts one configured website inside a WebView and wraps it in optional app chrome: a loader,
 * pull-to-refresh, a navigation bar, an offline panel, full-screen mode and a notification
 * channel, each switched by fields of `AppConfig`. onCreate loads the config and derives
 * `homeHost` first, then binds the views and runs the configure steps, and only then loads the URL
 * or restores the saved WebView state. The two inner client classes feed page events back into the
 * shared flags `hasLoadedOnce` and `showingError`, which decide whether the spinner and the
 * offline panel are shown. Every navigation request passes through handleUrl, which keeps
 * same-site http(s) links in the WebView and hands everything else to other apps.
 */
package com.syvemex.webtoapp

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val STATE_WEBVIEW = "webViewState"
        private const val NOTIFICATION_CHANNEL_ID = "general"
        private const val NOTIFICATION_PERMISSION_REQUEST = 1001
    }

    private lateinit var config: AppConfig
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var initialSpinner: ProgressBar
    private lateinit var offlinePanel: LinearLayout
    private lateinit var navBar: LinearLayout
    private lateinit var navDivider: View
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Host of the configured website URL; it stays empty when that URL has no host, and
     * isInternalHost then treats every host as internal.
     */
    private var homeHost: String = ""
    /**
     * Set by the first onPageFinished and never cleared, so the full-screen initial spinner only
     * appears before the first page finishes in this activity instance.
     */
    private var hasLoadedOnce = false
    /**
     * True from showOfflinePanel until hideOfflinePanel or onPageFinished; it stops onPageStarted
     * from hiding the panel straight after a failed load.
     */
    private var showingError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config must be loaded before anything else because every configure step reads it, and
        // homeHost must be set before any navigation reaches isInternalHost.
        config = AppConfig.load(this)
        homeHost = Uri.parse(config.websiteUrl).host.orEmpty()

        setContentView(R.layout.activity_main)
        // The configure steps below touch the lateinit views, so bindViews must run first or they
        // throw UninitializedPropertyAccessException.
        bindViews()

        applyFullScreenMode()
        configureWebView()
        configureLoader()
        configurePullToRefresh()
        configureNavigationButtons()
        configureNotifications()

        // Retry goes through reload, which hides the panel before loading again.
        offlinePanel.findViewById<Button>(R.id.retryButton).setOnClickListener { reload() }

        // Reattach the WebView state if the activity is being recreated.
        val restored = savedInstanceState?.getBundle(STATE_WEBVIEW)
        // Restoring the saved state instead of calling loadUrl keeps the page and its back/forward
        // history across recreation.
        if (restored != null) {
            webView.restoreState(restored)
        } else {
            webView.loadUrl(config.websiteUrl)
        }
    }

    private fun bindViews() {
        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        initialSpinner = findViewById(R.id.initialSpinner)
        offlinePanel = findViewById(R.id.offlinePanel)
        navBar = findViewById(R.id.navBar)
        navDivider = findViewById(R.id.navDivider)
    }

    // ------------------------------------------------------------------
    // State & full-screen handling
    // ------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val state = Bundle()
        // The WebView state is nested under STATE_WEBVIEW so that onCreate can find it again and
        // choose restore over a fresh load.
        webView.saveState(state)
        outState.putBundle(STATE_WEBVIEW, state)
    }

    private fun applyFullScreenMode() {
        // Without full-screen mode, the only window change is tinting the status bar with the
        // theme colour.
        if (!config.fullScreenMode) {
            window.statusBarColor = config.themeColor
            return
        }
        // Content is drawn behind the system bars, which are hidden; a swipe shows them briefly,
        // and they hide again on their own.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ------------------------------------------------------------------
    // WebView configuration
    // ------------------------------------------------------------------

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Blocks http sub-resources on https pages rather than loading them insecurely.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            builtInZoomControls = true
            displayZoomControls = false
            // Identify as the app while keeping the platform's normal UA.
            userAgentString = "$userAgentString ${sanitiseForUserAgent(config.appName)}App/1.0"
            allowFileAccess = false
            allowContentAccess = false
        }

        webView.webViewClient = ShellWebViewClient()
        webView.webChromeClient = ShellWebChromeClient()
    }

    /** Keeps only letters and digits for the UA product token. */
    private fun sanitiseForUserAgent(name: String): String {
        // For "My Shop!" the token becomes "MyShop", giving a UA ending in " MyShopApp/1.0"; a
        // name with no letters or digits falls back to "WebToApp".
        val cleaned = name.filter { it.isLetterOrDigit() }
        return cleaned.ifEmpty { "WebToApp" }
    }

    /**
     * Returns true when another app took the link and the WebView must not load it. It returns
     * false to let the WebView load it, and that includes the case where openExternally found no
     * handler. An empty scheme falls through to the host check.
     */
    private fun handleUrl(uri: Uri): Boolean {
        val scheme = uri.scheme.orEmpty().lowercase()
        // Non-web schemes (mailto, tel, sms, intents, …) always leave the app.
        if (scheme.isNotEmpty() && scheme != "http" && scheme != "https") {
            return openExternally(uri)
        }
        // Web links to other domains open externally when enabled.
        if (config.externalLinksInBrowser && !isInternalHost(uri.host)) {
            return openExternally(uri)
        }
        return false // let the WebView load it inside the app
    }

    /** Returns true if the host belongs to the home site (or a subdomain). */
    private fun isInternalHost(host: String?): Boolean {
        val candidate = host.orEmpty().lowercase()
        if (candidate.isEmpty()) return true
        val home = homeHost.lowercase()
        if (home.isEmpty()) return true
        return candidate == home || candidate.endsWith(".$home") || home.endsWith(".$candidate")
    }

    private fun openExternally(uri: Uri): Boolean {
        // FLAG_ACTIVITY_NEW_TASK opens the target app in its own task rather than on top of this
        // activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "No app can handle $uri", error)
            false
        }
    }

    // ------------------------------------------------------------------
    // Progress bar
    // ------------------------------------------------------------------

    private fun configureLoader() {
        // With the loader off, both indicators stay hidden for good, because onProgressChanged
        // returns early as well.
        if (!config.loader) {
            progressBar.visibility = View.GONE
            initialSpinner.visibility = View.GONE
            return
        }
        // The theme colour tints the horizontal bar and the spinner; SRC_IN keeps each drawable's
        // shape and replaces its colour.
        progressBar.progressDrawable?.setColorFilter(config.themeColor, PorterDuff.Mode.SRC_IN)
        initialSpinner.indeterminateDrawable?.setColorFilter(
            config.themeColor,
            PorterDuff.Mode.SRC_IN
        )
        if (!hasLoadedOnce) initialSpinner.visibility = View.VISIBLE
    }

    // ------------------------------------------------------------------
    // Pull-to-refresh
    // ------------------------------------------------------------------

    private fun configurePullToRefresh() {
        // The enabled flag is set in both cases, so the swipe gesture is off entirely when
        // pull-to-refresh is disabled.
        swipeRefresh.isEnabled = config.pullToRefresh
        if (!config.pullToRefresh) return
        swipeRefresh.setColorSchemeColors(config.themeColor)
        // The refresh indicator started by the pull is stopped by onPageFinished or
        // showOfflinePanel.
        swipeRefresh.setOnRefreshListener { reload() }
    }

    // ------------------------------------------------------------------
    // Navigation buttons
    // ------------------------------------------------------------------

    private fun configureNavigationButtons() {
        // The bar and its divider always share one visibility.
        val visibility = if (config.navigationButtons) View.VISIBLE else View.GONE
        navBar.visibility = visibility
        navDivider.visibility = visibility
        if (!config.navigationButtons) return

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            // The guard makes a tap at the edge of history do nothing, in addition to the dimming
            // done by updateNavButtonState.
            if (webView.canGoBack()) webView.goBack()
        }
        findViewById<ImageButton>(R.id.btnForward).setOnClickListener {
            if (webView.canGoForward()) webView.goForward()
        }
        findViewById<ImageButton>(R.id.btnRefresh).setOnClickListener { reload() }
        findViewById<ImageButton>(R.id.btnHome).setOnClickListener {
            // Home always loads the configured URL, which pushes a new history entry rather than
            // going back.
            webView.loadUrl(config.websiteUrl)
        }
        updateNavButtonState()
    }

    /**
     * Re-evaluated after each finished page and after a back press; an unavailable direction is
     * disabled and dimmed to 35% opacity.
     */
    private fun updateNavButtonState() {
        if (!config.navigationButtons) return
        findViewById<ImageButton>(R.id.btnBack).apply {
            isEnabled = webView.canGoBack()
            alpha = if (isEnabled) 1f else 0.35f
        }
        findViewById<ImageButton>(R.id.btnForward).apply {
            isEnabled = webView.canGoForward()
            alpha = if (isEnabled) 1f else 0.35f
        }
    }

    // ------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------

    private fun configureNotifications() {
        if (!config.notificationsEnabled) return

        // Notification channels exist only from Android O. Creating the channel on every onCreate
        // is harmless, because a channel with an existing id is updated rather than duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = getString(R.string.notification_channel_description) }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so the request is made
        // there and only while the permission has not yet been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST
            )
        }
    }

    // ------------------------------------------------------------------
    // Offline handling
    // ------------------------------------------------------------------

    private fun showOfflinePanel() {
        // Setting showingError here keeps the panel visible through the onPageStarted that follows
        // the failure; the loaders and the refresh indicator are stopped too.
        showingError = true
        offlinePanel.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        initialSpinner.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    private fun hideOfflinePanel() {
        showingError = false
        offlinePanel.visibility = View.GONE
    }

    private fun reload() {
        hideOfflinePanel()
        if (config.loader && !hasLoadedOnce) initialSpinner.visibility = View.VISIBLE
        // If the WebView has no URL yet, as when the first load failed before any page committed,
        // a plain reload would have nothing to reload, so the configured URL is loaded instead.
        if (webView.url.isNullOrEmpty()) webView.loadUrl(config.websiteUrl) else webView.reload()
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @Deprecated("Predictive back is not enabled for this app; this is the supported path.")
    override fun onBackPressed() {
        // Back walks the web history first and only leaves the activity once there is no page to
        // go back to.
        if (webView.canGoBack()) {
            webView.goBack()
            updateNavButtonState()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    /**
     * The WebView is detached from its parent before it is destroyed, and both happen before
     * super.onDestroy.
     */
    override fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Clients
    // ------------------------------------------------------------------

    private inner class ShellWebViewClient : WebViewClient() {

        /**
         * Both overloads go through handleUrl, so old and new API levels make the same in-app or
         * external decision.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            handleUrl(request.url)

        @Deprecated("Required for API < 24")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            handleUrl(Uri.parse(url))

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // While showingError is set, the page start that follows a failed load must not hide
            // the panel. Reload and retry clear it, and so does the failed load's onPageFinished,
            // so the next navigation hides the panel.
            if (!showingError) hideOfflinePanel()
        }

        override fun onPageFinished(view: WebView, url: String) {
            // This also runs after a failed load and clears showingError, while the panel stays
            // visible until the next onPageStarted hides it.
            hasLoadedOnce = true
            showingError = false
            initialSpinner.visibility = View.GONE
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            updateNavButtonState()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only surface an error page for the main frame, not sub-resources.
            if (request.isForMainFrame) showOfflinePanel()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Never proceed past a certificate problem.
            handler.cancel()
            // Retrying the same page hits the same certificate check, so the panel comes back
            // until the certificate problem is gone.
            showOfflinePanel()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            Log.w(TAG, "WebView render process gone; recreating the activity")
            // Returning true tells the WebView that the app has handled the lost renderer.
            // recreate saves state through onSaveInstanceState, and onDestroy tears down the dead
            // WebView.
            recreate()
            return true
        }
    }

    private inner class ShellWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (!config.loader) return
            progressBar.progress = newProgress
            // The bar shows only mid-load: a progress of 0 or 100 hides it, and 40, for example,
            // shows it at 40%.
            progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        }
    }
}
