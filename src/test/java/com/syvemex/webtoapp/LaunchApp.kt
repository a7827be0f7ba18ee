package com.syvemex.webtoapp

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine: `mvn -q test -Dtest=LaunchApp`. Robolectric stands in for
 * Android; the activity is the one the manifest's launcher entry names, built with the project's
 * own manifest, resources and assets/config.json, and the screen's state is printed.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val name = intent.component!!.className
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<MainActivity>, intent)
            .setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println(
            """
            |Launched $name
            |Loading:          ${shadowOf(webView).lastLoadedUrl}
            |User agent:       ${webView.settings.userAgentString}
            |Status bar:       #%08X
            |Progress bar:     ${shows(R.id.progressBar)}
            |First-load spin:  ${shows(R.id.initialSpinner)}
            |Offline panel:    ${shows(R.id.offlinePanel)}
            |Navigation bar:   ${shows(R.id.navBar)}
            """.trimMargin().format(activity.window.statusBarColor)
        )
    }
}
