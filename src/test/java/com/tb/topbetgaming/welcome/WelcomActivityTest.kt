/*
 * Drives WelcomActivity under Robolectric through its intent extras, its WebView clients, the
 * JavaScript bridge named external and the back key. open builds the screen from the given extras,
 * and home opens it as the main site. The extension helpers read views, call the bridge by
 * reflection and take started intents off Robolectric's queue. The tests cover page loading for
 * the site and for game screens, links handed to other apps, the bridge's commands and ids, and
 * the WinGo prediction panel. They also cover analytics events, file picking, downloads, SSL
 * errors and back navigation.
 */
package com.tb.topbetgaming.welcome

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import android.widget.RelativeLayout
import com.tb.topbetgaming.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSslErrorHandler
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomActivityTest {
    /**
     * setup runs create, start and resume, so the WebView has loaded its first page before the
     * test looks.
     */
    private fun open(vararg extras: Pair<String, String>): WelcomActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(WelcomActivity::class.java, intent).setup().get()
    }

    /**
     * No type extra, so the screen opens as the main site.
     */
    private fun home() = open("FASTEST_DOMAIN" to "http://localhost:8080")

    private val Activity.webView get() = findViewById<WebView>(R.id.newWebView)

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The panel tests expect this margin to grow while a banner shows and to return to zero
     * afterwards.
     */
    private fun Activity.topMargin() = (webView.layoutParams as RelativeLayout.LayoutParams).topMargin

    // Calls the page bridge `external` as the page's JavaScript would, then lets posted work run.
    private fun Activity.external(method: String, json: String?): Any? {
        val bridge = shadowOf(webView).getJavascriptInterface("external")
        // getMethod finds only a public method taking one String, so a renamed or retyped bridge
        // method fails here; an exception thrown inside the method would reach the test wrapped by
        // invoke.
        val result = bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, json)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Each call takes one intent off Robolectric's queue, so consecutive checks see consecutive
     * starts, and null means nothing else was started.
     */
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    private fun Activity.assertOpensOutside(url: String) {
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun homePageLoadsTheDomainWithTheInvitationAndHidesTheHeader() {
        val activity = home()
        // The domain has no invitationCode, so the register route with the code is appended; the
        // header stays hidden on the main site.
        assertEquals("http://localhost:8080/#/register?invitationCode=27565228049", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(activity.visible(R.id.banner_ad_ll))

        // A domain that already carries invitationCode is loaded unchanged.
        val invited = open("FASTEST_DOMAIN" to "http://localhost:8080/?invitationCode=1")
        assertEquals("http://localhost:8080/?invitationCode=1", shadowOf(invited.webView).lastLoadedUrl)
    }

    @Test
    fun gameScreenLoadsItsUrlOrHtmlUnderItsHeader() {
        // type url loads the url extra as an address and shows the header with gameName; the back
        // button closes the screen.
        val game = open("type" to "url", "url" to "http://localhost:8080/game", "gameName" to "Dice")
        assertEquals("http://localhost:8080/game", shadowOf(game.webView).lastLoadedUrl)
        assertTrue(game.visible(R.id.banner_ad_ll))
        assertEquals("Dice", game.text(R.id.header_text))
        game.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(game.isFinishing)

        // type html passes the url extra as page data, not as an address, and the close icon also
        // ends the screen.
        val html = open("type" to "html", "url" to "<p>game</p>", "gameName" to "Cards")
        assertEquals("<p>game</p>", shadowOf(html.webView).lastLoadDataWithBaseURL.data)
        assertEquals("Cards", html.text(R.id.header_text))
        html.findViewById<View>(R.id.iv_close_id).performClick()
        assertTrue(html.isFinishing)
    }

    @Test
    fun chatLinksOpenOutsideAndOtherLinksStayInTheWebView() {
        val activity = home()
        val client = shadowOf(activity.webView).webViewClient
        // Chat links, custom schemes included, return true so the WebView doesn't load them, and
        // each one is opened with an ACTION_VIEW intent instead.
        for (url in listOf("https://t.me/channel", "tg://resolve?domain=x", "whatsapp://send?text=hi")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, url))
            activity.assertOpensOutside(url)
        }
        // An ordinary page returns false and starts nothing, so the WebView keeps it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://localhost/page"))
        assertNull(activity.started())
        // A device without the chat app: the link is still kept out of the WebView, and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tg://resolve?domain=x"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun callNativeMethodOpensGamesAndOutsideLinks() {
        val activity = home()
        // returnType 1 opens a new WelcomActivity of type url with the game's name.
        activity.external("callNativeMethod", """{"type":"game","data":{"url":"http://localhost/g","returnType":1,"gameName":"Dice"}}""")
        activity.started()!!.let {
            assertEquals(WelcomActivity::class.java.name, it.component?.className)
            assertEquals(listOf("http://localhost/g", "url", "Dice"), listOf(it.getStringExtra("url"), it.getStringExtra("type"), it.getStringExtra("gameName")))
        }
        // returnType 2 gives type html, and without a gameName the app name fills the header.
        activity.external("callNativeMethod", """{"type":"game","data":{"url":"<p>g</p>","returnType":2}}""")
        activity.started()!!.let {
            val appName = activity.getString(R.string.app_name)
            assertEquals(listOf("<p>g</p>", "html", appName), listOf(it.getStringExtra("url"), it.getStringExtra("type"), it.getStringExtra("gameName")))
        }
        activity.external("callNativeMethod", """{"type":"recharge","data":{"url":"https://pay.example/r"}}""")
        activity.assertOpensOutside("https://pay.example/r")
        // A recharge link is opened outside even when it is a chat link.
        activity.external("callNativeMethod", """{"type":"recharge","data":{"url":"https://t.me/support"}}""")
        activity.assertOpensOutside("https://t.me/support")
        activity.external("callNativeMethod", """{"type":"downloadAPK","data":{"url":"https://dl.example/app.apk"}}""")
        activity.assertOpensOutside("https://dl.example/app.apk")
        // Unparsable JSON starts nothing; since invoke would rethrow, the bridge must also swallow
        // the parse error.
        activity.external("callNativeMethod", "not json")
        assertNull(activity.started())
    }

    @Test
    fun dataFromNativeAnswersTheIds() {
        val activity = home()
        // No Google Play services here: the advertising id stays empty.
        assertEquals("", activity.external("dataFromNative", """{"data":{"type":"advertisingId"}}"""))
        // Here adjustDeviceId and unknown types also answer with an empty string, not null.
        assertEquals("", activity.external("dataFromNative", """{"data":{"type":"adjustDeviceId"}}"""))
        assertEquals("", activity.external("dataFromNative", """{"data":{"type":"other"}}"""))
    }

    /**
     * Sends one event of the bridge's prediction type, as the WinGo page would; the result is the
     * bridge's return value.
     */
    private fun prediction(activity: Activity, event: String, value: Int = 0) =
        activity.external("dataFromNative", """{"data":{"type":"prediction","event":"$event","value":$value}}""")

    @Test
    fun winGoPanelPredictsAndCountsResults() {
        val activity = home()
        val client = shadowOf(activity.webView).webViewClient
        // Only the WinGo route brings up the start banner; TrxWinGo does not, although its path
        // also contains WinGo.
        client.onPageFinished(activity.webView, "http://localhost/#/saasLottery/TrxWinGo?gameCode=TrxWinGo_1M")
        assertFalse(activity.visible(R.id.betsStarterBanner))
        client.onPageFinished(activity.webView, "http://localhost/#/saasLottery/WinGo?gameCode=WinGo_30S")
        assertTrue(activity.visible(R.id.betsStarterBanner))
        // The WebView is pushed down below the banner.
        assertTrue(activity.topMargin() > 0)

        // Results before play are ignored.
        assertEquals("{}", prediction(activity, "result", 0))
        assertEquals("0 lose", activity.text(R.id.loseTv))

        // Play swaps the start banner for the panel and draws a size prediction.
        activity.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(activity.visible(R.id.wingoBanner))
        assertFalse(activity.visible(R.id.betsStarterBanner))
        assertTrue(activity.text(R.id.prediction) in setOf("Small", "Big"))

        // Value 0 counts as a loss and 1 as a win, whatever was drawn. The multiplier doubles on
        // each loss and resets on a win: 1X, then 2X after one loss, 4X after two, and back to 1X
        // after the win.
        prediction(activity, "result", 0)
        assertEquals(listOf("1 lose", "2X"), listOf(activity.text(R.id.loseTv), activity.text(R.id.BigTv)))
        prediction(activity, "result", 0)
        assertEquals(listOf("2 lose", "4X"), listOf(activity.text(R.id.loseTv), activity.text(R.id.BigTv)))
        prediction(activity, "result", 1)
        assertEquals(listOf("1 win", "1X"), listOf(activity.text(R.id.winTv), activity.text(R.id.BigTv)))

        // The switches are linked: turning on size also turns on color, and the prediction changes
        // from a size to a colour.
        activity.findViewById<Switch>(R.id.swtch_size).isChecked = true
        assertTrue(activity.findViewById<Switch>(R.id.swtch_color).isChecked)
        assertTrue(activity.text(R.id.prediction) in setOf("Red", "Green", "Violet"))
        activity.findViewById<TextView>(R.id.prediction).text = ""
        // A timer event draws a fresh prediction into the emptied field, in the mode the switches
        // now select.
        prediction(activity, "timer")
        assertTrue(activity.text(R.id.prediction) in setOf("Red", "Green", "Violet"))

        // Back while the panel shows returns to the start banner.
        shadowOf(activity.webView).pushEntryToHistory("http://localhost/")
        // Two history entries make goBack possible, so a zero count shows that back only closes
        // the panel here.
        shadowOf(activity.webView).pushEntryToHistory("http://localhost/#/saasLottery/WinGo")
        activity.onBackPressed()
        assertFalse(activity.visible(R.id.wingoBanner))
        assertTrue(activity.visible(R.id.betsStarterBanner))
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)

        // Another page hides both banners and resets the counts, switches and margin.
        client.onPageFinished(activity.webView, "http://localhost/#/home")
        assertFalse(activity.visible(R.id.betsStarterBanner) || activity.visible(R.id.wingoBanner))
        assertEquals(listOf("0 lose", "0 win", "1X"), listOf(activity.text(R.id.loseTv), activity.text(R.id.winTv), activity.text(R.id.BigTv)))
        assertFalse(activity.findViewById<Switch>(R.id.swtch_size).isChecked || activity.findViewById<Switch>(R.id.swtch_color).isChecked)
        assertEquals(0, activity.topMargin())
    }

    @Test
    fun analysisEventsReachAppsFlyer() {
        val activity = home()
        ShadowLog.clear()
        // Five of these types map to AppsFlyer events; other sends nothing, so exactly five
        // answers are expected.
        for (type in listOf("login", "register", "recharge", "purchase", "first_purchase", "other")) {
            activity.external("callAnalysisEvents", """{"type":"$type"}""")
        }
        // The SDK answers each of the five events through the listener (here: no dev key, so an error).
        val deadline = System.currentTimeMillis() + 10_000
        // The SDK answers on its own threads, so the test polls for up to ten seconds, then waits
        // a little longer so that a sixth, unexpected log would break the exact count.
        while (ShadowLog.getLogsForTag("AppsflyerEvent").size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(200)
        assertEquals(5, ShadowLog.getLogsForTag("AppsflyerEvent").size)
    }

    /**
     * Minimal chooser parameters whose only varying part is the accept types, which decide the
     * picker intent.
     */
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * Records whether the WebView callback was answered and with what, since null is a valid
     * answer.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        var value: Array<Uri>? = null
        var called = false
        override fun onReceiveValue(value: Array<Uri>?) {
            this.value = value
            called = true
        }
    }

    @Test
    fun fileChooserHandsThePickToThePage() {
        val activity = home()
        val chrome = shadowOf(activity.webView).webChromeClient
        val picked = Picked()
        // Returning true tells the WebView the chooser is handled; this single type is asked for
        // with GET_CONTENT and that type.
        assertTrue(chrome.onShowFileChooser(activity.webView, picked, Params(arrayOf("application/pdf"))))
        val getContent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.intent.action)
        assertEquals("application/pdf", getContent.intent.type)
        val uri = Uri.parse("content://files/1")
        // The Uri in the result's data is handed to the page as a one-element array.
        shadowOf(activity).receiveResult(getContent.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked.value)

        val nothingPicked = Picked()
        chrome.onShowFileChooser(activity.webView, nothingPicked, Params(arrayOf("application/pdf")))
        // RESULT_OK without data still answers the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(nothingPicked.called)
        assertNull(nothingPicked.value)

        val cancelled = Picked()
        // Image and video types together use OPEN_DOCUMENT with the types as EXTRA_MIME_TYPES, and
        // a cancelled pick also answers with null.
        chrome.onShowFileChooser(activity.webView, cancelled, Params(arrayOf("image/*", "video/*")))
        val openDocument = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.intent.action)
        assertArrayEquals(arrayOf("image/*", "video/*"), openDocument.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(openDocument.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.called)
        assertNull(cancelled.value)
    }

    @Test
    fun whereThePickerCannotStartTheImageChooserDoesIt() {
        val activity = home()
        // A device where nothing handles GET_CONTENT, but the system chooser is there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        )
        val picked = Picked()
        // The picker can't start, so a chooser is started under FILE_UPLOAD_REQUEST_CODE instead,
        // and its result still reaches the same callback.
        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, picked, Params(arrayOf("image/*"))))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.FILE_UPLOAD_REQUEST_CODE, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val uri = Uri.parse("content://images/2")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked.value)
    }

    @Test
    fun downloadsSaveDataImagesAndOpenOtherLinksOutside() {
        val activity = home()
        // mkdirs is needed because listFiles gives null for a missing directory.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val listener = shadowOf(activity.webView).downloadListener
        // A data URL with base64 image content is decoded and written to Downloads as a .jpg, and
        // a toast confirms it; single also proves that only one file was written.
        listener.onDownloadStart("data:image/jpeg;base64,AQID", null, null, "image/jpeg", 3)
        val saved = downloads.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg"))
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())

        // Any other download address is handed to another app instead.
        listener.onDownloadStart("https://dl.example/file.zip", null, null, "application/zip", 10)
        activity.assertOpensOutside("https://dl.example/file.zip")
    }

    @Test
    fun sslErrorsCancelAndBackWalksTheHistory() {
        val activity = home()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // Even with a null SslError the client cancels rather than proceeding.
        shadowOf(activity.webView).webViewClient.onReceivedSslError(activity.webView, handler, null)
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(handler).wasCancelCalled())

        shadowOf(activity.webView).pushEntryToHistory("http://localhost/a")
        shadowOf(activity.webView).pushEntryToHistory("http://localhost/b")
        // With history, back steps the WebView back instead of closing; once nothing is left to go
        // back to, back finishes the screen.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // An html game screen finishes on back regardless of its history.
        val html = open("type" to "html", "url" to "<p>game</p>")
        shadowOf(html.webView).pushEntryToHistory("http://localhost/a")
        shadowOf(html.webView).pushEntryToHistory("http://localhost/b")
        html.onBackPressed()
        assertTrue(html.isFinishing)
    }
}
