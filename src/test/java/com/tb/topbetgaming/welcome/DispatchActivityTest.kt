/*
 * Tests how DispatchActivity picks the domain it hands to WelcomActivity: the saved domain if it
 * answers, else the first answering entry of the server's list, else a default that is not saved.
 * Each test gets its own ApiServerStandIn, and silent is a local address that nothing listens on.
 * launch sets the saved domain and the api.baseUrl property, then waits for the hand-off.
 */
package com.tb.topbetgaming.welcome

import android.content.Context
import android.content.Intent
import com.tb.topbetgaming.R
import com.tb.topbetgaming.awaitStartedActivity
import com.tb.topbetgaming.stubs.ApiServerStandIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DispatchActivityTest {
    private val server = ApiServerStandIn()
    private val silent = "http://localhost:" + ServerSocket(0).use { it.localPort }

    @After
    fun stopServer() = server.close()

    private fun prefs() = RuntimeEnvironment.getApplication().let {
        it.getSharedPreferences(it.packageName + it.getString(R.string.shared_preferences_suffix), Context.MODE_PRIVATE)
    }

    // Starts the launcher with this saved domain and the API at apiBaseUrl; gives the screen it opened.
    private fun launch(saved: String, apiBaseUrl: String = server.baseUrl): Intent {
        prefs().edit().putString("fastestDomain", saved).commit()
        // The API client reads this property each time it builds its service, so setting it just
        // before launch is enough.
        System.setProperty("api.baseUrl", apiBaseUrl)
        val activity = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        val intent = awaitStartedActivity(activity)
        assertTrue(activity.isFinishing)
        assertEquals(WelcomActivity::class.java.name, intent.component?.className)
        return intent
    }

    @Test
    fun savedDomainThatAnswersIsOpenedWithoutFetchingTheList() {
        val saved = server.baseUrl + "saved"
        assertEquals(saved, launch(saved).getStringExtra("FASTEST_DOMAIN"))
        // Only the saved path was requested, which shows the list at /urls was never fetched.
        assertEquals(listOf("/saved"), server.requested)
    }

    @Test
    fun firstAnsweringEntryOfTheListIsSavedAndOpened() {
        // The unparsable entry and the silent one are skipped; third is never requested, so
        // probing stops at the first domain that answers.
        server.domains = listOf("not a url", silent, server.baseUrl + "second", server.baseUrl + "third")
        assertEquals(server.baseUrl + "second", launch(silent).getStringExtra("FASTEST_DOMAIN"))
        assertEquals(server.baseUrl + "second", prefs().getString("fastestDomain", null))
        assertEquals(listOf("/urls", "/second"), server.requested)
    }

    @Test
    fun withoutAnAnsweringDomainTheDefaultIsOpenedAndNotSaved() {
        // Each lambda arranges one failure and returns the API base URL to use, while the saved
        // domain stays silent throughout.
        val cases = mapOf<String, () -> String>(
            "empty list" to { server.domains = emptyList(); server.baseUrl },
            "no entry answers" to { server.domains = listOf(silent); server.baseUrl },
            "body without data" to { server.domains = null; server.baseUrl },
            "non-2xx answer" to { server.status = 503; server.baseUrl },
            "no answer" to { silent + "/" },
        )
        for ((case, arrange) in cases) {
            val intent = launch(silent, arrange())
            assertEquals(case, "https://default.example", intent.getStringExtra("FASTEST_DOMAIN"))
            // The preference still holds silent, so the default is handed on but never written
            // back.
            assertEquals(case, silent, prefs().getString("fastestDomain", null))
        }
    }
}
