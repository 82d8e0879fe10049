/*
 * Runs the whole launch under Robolectric and prints what was chosen and loaded rather than
 * asserting it. It points the API client at a local ApiServerStandIn through the api.baseUrl
 * property, saves an unreachable domain as the last choice, waits for DispatchActivity to hand
 * off, and replays that intent into WelcomActivity.
 */
package com.tb.topbetgaming

import android.content.Context
import android.webkit.WebView
import com.tb.topbetgaming.stubs.ApiServerStandIn
import com.tb.topbetgaming.welcome.DispatchActivity
import com.tb.topbetgaming.welcome.WelcomActivity
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part under Robolectric, which plays the device. The API server's
 * stand-in serves two domains, the first not answering, the second answering; the saved domain
 * doesn't answer either. DispatchActivity, the launcher, chooses; WelcomActivity is created from the
 * very intent that it started. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Binding port 0 takes a free port and use closes it at once, so connections to this
        // address are refused instead of answered.
        val silent = "http://localhost:" + ServerSocket(0).use { it.localPort }
        ApiServerStandIn().use { server ->
            server.domains = listOf(silent, server.baseUrl + "site")
            System.setProperty("api.baseUrl", server.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            // commit writes synchronously, so the saved domain is in place before DispatchActivity
            // reads it; the file name is the package name plus the suffix resource.
            app.getSharedPreferences(app.packageName + app.getString(R.string.shared_preferences_suffix), Context.MODE_PRIVATE)
                .edit().putString("fastestDomain", silent).commit()
            val intent = awaitStartedActivity(Robolectric.buildActivity(DispatchActivity::class.java).setup().get())
            println("Domain chosen: " + intent.getStringExtra("FASTEST_DOMAIN"))
            val welcome = Robolectric.buildActivity(WelcomActivity::class.java, intent).setup().get()
            println("WebView loaded: " + shadowOf(welcome.findViewById<WebView>(R.id.newWebView)).lastLoadedUrl)
        }
    }
}
