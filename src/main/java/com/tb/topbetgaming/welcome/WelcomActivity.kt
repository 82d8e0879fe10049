/*
 * Hosts a full-screen WebView and loads a page chosen by the launch extras: a web address, raw
 * HTML, or a domain with a registration path added. The page reaches native code through a
 * JavaScript object registered as "external". Through it the page can open new instances of this
 * activity, hand links to other apps, read the advertising ID, log AppsFlyer events and drive a
 * prediction panel. onPageFinished shows that panel only on pages whose URL contains "WinGo", and
 * pushes the WebView down with a top margin; any other page resets the counters, switches and
 * margin. The panel state lives in started, colorMode and the win/lose counters, which bridge
 * calls change by posting to the main-thread handler. File inputs go through pickMediaContract,
 * with an older startActivityForResult chooser as the fallback.
 */
package com.tb.topbetgaming.welcome

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.api.ApiClientRelease
import com.tb.topbetgaming.utils.StringUtils
import com.tb.topbetgaming.utils.showToast
import java.net.HttpURLConnection
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WelcomActivity : AppCompatActivity() {
    /**
     * Comes from the "url" extra; when type is "html" it holds HTML markup rather than an address.
     */
    var url: String? = null
    /**
     * Either "url", "html" or null; it picks how onCreate loads the page and whether back presses
     * use WebView history.
     */
    var type: String? = null
    /**
     * Running totals shown in loseTv and winTv; updateGameResult raises them and reset sets them
     * back to zero.
     */
    private var loseCount = 0
    private var winCount = 0
    /**
     * Losses since the last win; the BigTv multiplier is 2 raised to this count.
     */
    private var consecutiveLossCount = 0
    /**
     * Gates the timer and result events from the page; the Play button sets it, while reset and
     * the back handling clear it.
     */
    private var started = false  // Track if prediction started
    /**
     * When true, predictions are Red/Green/Violet; when false, they are Small/Big.
     */
    private var colorMode = false // Track color switch state
    /**
     * Assigned in onCreate; onBackPressed and onDestroy assume onCreate has already run.
     */
    private lateinit var webview: WebView
    /**
     * Close icon in the header bar; tg-scheme navigation hides it.
     */
    private lateinit var cancelImg: ImageView
    /**
     * Bound to the main looper so bridge calls, which run off the UI thread, can post view
     * updates; leaveWinGoScreen drops everything still queued here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Returns 15% of the screen height in pixels, because dividing by density and multiplying back
     * cancel out. Example: 2400 px at density 3 gives 800 dp, then 120 dp, then 360 px; the WinGo
     * caller adds 30 for a 390 px top margin.
     */
    private fun calculateDynamicMargin(): Int {
        val displayMetrics = resources.displayMetrics
        val heightPixels = displayMetrics.heightPixels
        val density = displayMetrics.density

        // 15% of the screen height, computed in dp
        val screenHeightDp = heightPixels / density
        val marginDp = screenHeightDp * 0.15

        // Convert back to pixels
        return (marginDp * density).toInt()
    }

    /**
     * Runs action on a single Editor and then either commits, which writes synchronously, or
     * applies, which writes asynchronously. Apply is the default.
     */
    private fun SharedPreferences.edit(
        commit: Boolean = false,
        action: SharedPreferences.Editor.() -> Unit
    ) {
        // The no-argument edit() is the platform member that returns an Editor; this extension
        // needs an action, so the call cannot resolve back to itself.
        val editor = edit()
        action(editor)
        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * Removes pending posts first, so a queued prediction or result update cannot run after the
     * counters are zeroed; then it clears the state and the layout.
     */
    private fun leaveWinGoScreen() {
        handler.removeCallbacksAndMessages(null)
        reset()
        resetLayout()
    }

    /**
     * Fetches a base address over Retrofit, appends mainStringForConcatenation to it and loads the
     * result into the WebView; every failure path shows the same toast.
     */
    private fun loadJsonUrl() {
        ApiClientRelease.apiService.getUrl().enqueue(object : Callback<StringUtils.JsonUrl> {
            override fun onResponse(
                call: Call<StringUtils.JsonUrl>,
                response: Response<StringUtils.JsonUrl>
            ) {
                try {
                    if (response.isSuccessful) {
                        // The !! throws when the body or its url is missing; the catch below turns
                        // that into the toast.
                        val finalUrl = "${response.body()?.url!!}$mainStringForConcatenation"
                        Log.d("loadURLLL", finalUrl)
                        webview.loadUrl(finalUrl)
                    } else {
                        this@WelcomActivity.showToast("Something went wrong.. please try again")
                    }
                } catch (e: Exception) {
                    this@WelcomActivity.showToast("Something went wrong.. please try again")
                }
            }

            // Called for network failures and conversion errors, as opposed to HTTP error codes,
            // which arrive in onResponse.
            override fun onFailure(call: Call<StringUtils.JsonUrl>, t: Throwable) {
                this@WelcomActivity.showToast("Something went wrong.. please try again")
                t.localizedMessage
            }
        })
    }

    /**
     * started is cleared before the switches are unchecked, so the color switch listener bound on
     * WinGo pages runs no prediction; unchecking the size switch also flows through its listener
     * into colorMode.
     */
    private fun reset() {
        // Reset variables
        consecutiveLossCount = 0
        winCount = 0
        loseCount = 0
        started = false
        colorMode = false

        // Reset UI
        findViewById<TextView>(R.id.loseTv)?.text = "0 lose"
        findViewById<TextView>(R.id.winTv)?.text = "0 win"
        findViewById<TextView>(R.id.BigTv)?.text = "1X"
        val swtchSize = findViewById<Switch>(R.id.swtch_size)
        val swtchColor = findViewById<Switch>(R.id.swtch_color)
        swtchSize?.isChecked = false
        swtchColor?.isChecked = false
    }

    /**
     * Unlike onPageFinished, which edits the existing params, this swaps in fresh MATCH_PARENT
     * params that carry no RelativeLayout rules, so positioning rules from the layout file are not
     * kept.
     */
    private fun resetLayout() {
        val betsStarterBanner = findViewById<View>(R.id.betsStarterBanner)
        val wingoBanner = findViewById<View>(R.id.wingoBanner)
        val webView = findViewById<WebView>(R.id.newWebView)

        // Hide banners
        betsStarterBanner?.visibility = View.GONE
        wingoBanner?.visibility = View.GONE

        // Remove dynamic margin
        webView?.let {
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.setMargins(0, 0, 0, 0) // Remove all margins
            it.layoutParams = layoutParams

            // Force layout refresh
            it.post {
                it.requestLayout()
                (it.parent as? ViewGroup)?.requestLayout()
            }
        }

    }

    /**
     * Text for the header bar; it is shown only when type is not null.
     */
    var gameName: String? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Held from onShowFileChooser until a picker returns. It must get exactly one value (URIs,
     * null or empty) and then be cleared, so the page's file request completes.
     */
    var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the fallback chooser in openImageChooserActivity.
     */
    val FILE_UPLOAD_REQUEST_CODE = 1
    /**
     * Comes from the FASTEST_DOMAIN extra; it is loaded only when type is null.
     */
    var fastestDomain: String? = null
    val thirdUrl: String = "home=1"
    /**
     * Filled in the background by dataFromNative; it stays empty until the lookup finishes, or
     * when tracking is limited or the lookup fails. The bridge returns it to the page as-is.
     */
    private var advertisingId: String = ""
    private var adjustDeviceId: String = ""
    /**
     * Suffix that loadJsonUrl appends to the fetched base address.
     */
    private var mainStringForConcatenation: String = ""
    /**
     * The order matters. Fullscreen flags are set before setContentView. The ad ID lookup starts
     * early. All WebView clients, settings and the bridge are installed before the first load, so
     * the first page already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preload ids
        ids =
            (getSharedPreferences(packageName + getString(R.string.app_name), MODE_PRIVATE).getString("ids", "") ?: "").let { s ->
                if (s.isNotEmpty()) s.split(",").toTypedArray() else emptyArray()
            }
        // The emptiness check above is needed because splitting an empty string yields one empty
        // element; "a,b" becomes [a, b], while an empty value becomes an empty array.
        Log.d("prediction", "ids====: ${ids.joinToString(",")}")

        // Set before setContentView so the first layout pass already runs without the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        setContentView(R.layout.activity_welcome)
        // Set up UI after content view is loaded
        val betsStarterBanner = findViewById<View>(R.id.betsStarterBanner)
        val wingoBanner = findViewById<View>(R.id.wingoBanner)
        val webView = findViewById<WebView>(R.id.newWebView)

        // Hide banners initially (no dynamic margin)
        betsStarterBanner?.visibility = View.GONE
        wingoBanner?.visibility = View.GONE

        // Set initial margin
        webView?.let {
            // The cast requires the WebView's parent to be a RelativeLayout; editing the existing
            // params keeps the rules from the layout file.
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0) // Start with no margin
            it.layoutParams = layoutParams
        }

        url = intent.getStringExtra("url")
        type = intent.getStringExtra("type")
        gameName = intent.getStringExtra("gameName")
        fastestDomain = intent.getStringExtra("FASTEST_DOMAIN")
        // A registration path with a fixed invitation code is added only when none is present, so
        // a domain that already has invitationCode= is loaded unchanged.
        if (fastestDomain != null && !fastestDomain!!.contains("invitationCode=")) {
            fastestDomain += "/#/register?invitationCode=27565228049"
        }
        val header = findViewById<TextView>(R.id.header_text)
        val header_cross_image = findViewById<RelativeLayout>(R.id.banner_ad_ll)
        cancelImg = findViewById<ImageView>(R.id.iv_close_id)
        // A null type means the activity was launched with a domain, so the header bar and its
        // close icon are hidden; otherwise the header shows gameName.
        if (type == null) {
            header_cross_image.visibility = View.GONE
        } else {
            header.text = gameName
        }
        // Click Listeners
        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }

        // Calls the superclass back handling, so the history and banner steps in this class's
        // onBackPressed are bypassed.
        cancelImg.setOnClickListener {
            super.onBackPressed()
        }
        // This request goes to the activity's own dataFromNative, not to the bridge method of the
        // same name. It starts the ad ID lookup early so the value is likely ready when the page
        // asks for it.
        val cmd = """
{
    "data": {
        "type": "advertisingId"
    }
}
        """.trimIndent()
        dataFromNative(cmd)

        webview = findViewById<WebView>(R.id.newWebView)
        // An HTTPS page cannot load HTTP subresources.
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Passing true also clears the disk cache, so each launch fetches the page fresh.
        webview.clearCache(true)
        webview.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val acceptTypes = fileChooserParams?.acceptTypes
                var hasImageVideo = false
                if (acceptTypes != null) {
                    for (t in acceptTypes) {
                        if (t.startsWith("image/")) {
                            hasImageVideo = true
                            break
                        }
                    }
                    hasImageVideo = hasImageVideo && acceptTypes.any { it.startsWith("video/") }
                }
                // Stored before any launch so the result handler can reach it.
                fileUploadCallback = filePathCallback
                if (acceptTypes != null && acceptTypes.isNotEmpty() && !hasImageVideo) {
                    for (type in acceptTypes) {
                        if (type.isEmpty()) continue
                        // The first non-empty entry ends the method after one launch attempt; the
                        // intent type is taken from the first accept entry.
                        return try {
                            val getContentIntent =
                                Intent(Intent.ACTION_GET_CONTENT).apply { setType(acceptTypes[0]) }
                            pickMediaContract.launch(getContentIntent)
                            true
                        } catch (e: Exception) {
                            openImageChooserActivity()
                            true
                        }
                    }
                }
                // Default: open picker for any image or video
                return try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        setType("*/*")
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                    pickMediaContract.launch(intent)
                    true
                } catch (e: Exception) {
                    openImageChooserActivity()
                    true
                }
            }
        }
        webview.webViewClient = object : WebViewClient() {
            // Runs after every page load, so the banners and counters always follow the current
            // URL. A URL containing "WinGo" shows the panel; one containing "TrxWinGo" is excluded
            // even though it also contains "WinGo".
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("BannerDebug", "URL loaded: $url")

                // Looked up again on every load rather than cached.
                val betsStarterBannerFinal = findViewById<View>(R.id.betsStarterBanner)
                val wingoBannerFinal = findViewById<View>(R.id.wingoBanner)
                val webViewFinal = findViewById<WebView>(R.id.newWebView)

                // Show banners for WinGo URLs
                if (url != null && url.contains("WinGo") && !url.contains("TrxWinGo")) {
                    Log.d("prediction", "WinGo URL detected, showing banners")
                    try {
                        Log.d("prediction", "betsStarterBanner null? ${betsStarterBannerFinal == null}")
                        Log.d("prediction", "wingoBanner null? ${wingoBannerFinal == null}")

                        // The panel is set up only when both banners exist in the layout.
                        if (betsStarterBannerFinal != null && wingoBannerFinal != null) {
                            // Show banners
                            betsStarterBannerFinal.visibility = View.VISIBLE
                            // The starter banner shows first; the WinGo banner stays hidden until
                            // Play is pressed.
                            wingoBannerFinal.visibility = View.GONE
                            Log.d("prediction", "Set betsStarterBanner to VISIBLE")

                            // Set dynamic margin
                            val margin = calculateDynamicMargin() + 30
                            val layoutParams = webViewFinal.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.setMargins(0, margin, 0, 0)
                            webViewFinal.layoutParams = layoutParams
                            Log.d("MarginDebug", "Dynamic margin set to: $margin")

                            // Reinitialize variables
                            val btnPlay = findViewById<Button>(R.id.btnPlay)
                            val swtchSize = findViewById<Switch>(R.id.swtch_size)
                            val swtchColor = findViewById<Switch>(R.id.swtch_color)

                            // Rebind listeners with fresh variables
                            swtchSize?.setOnCheckedChangeListener(null)
                            // The size switch does not check started. It flips colorMode and
                            // mirrors it onto the color switch. If that changes the color switch,
                            // its listener runs and, once started, makes a fresh prediction.
                            swtchSize?.setOnCheckedChangeListener { _, isChecked ->
                                colorMode = isChecked
                                swtchColor.isChecked = colorMode
                            }

                            btnPlay?.setOnClickListener(null)
                            // Swaps the starter banner for the WinGo banner, starts the panel and
                            // shows the first prediction at once.
                            btnPlay?.setOnClickListener {
                                betsStarterBannerFinal.visibility = View.GONE
                                wingoBannerFinal.visibility = View.VISIBLE
                                started = true // start prediction
                                prediction()   // run immediately
                            }

                            swtchColor?.setOnCheckedChangeListener(null)
                            // Before Play, toggling the color switch directly leaves colorMode
                            // unchanged.
                            swtchColor?.setOnCheckedChangeListener { _, isChecked ->
                                if (started) { // only allow when game started
                                    colorMode = isChecked
                                    prediction()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("TAG", "Error handling WinGo banners: ${e.message}")
                    }
                } else {
                    // Leave WinGo page - reset variables and hide banners
                    reset()
                    val btnPlay = findViewById<Button>(R.id.btnPlay)
                    val swtchSize = findViewById<Switch>(R.id.swtch_size)
                    val swtchColor = findViewById<Switch>(R.id.swtch_color)

                    btnPlay?.setOnClickListener(null)
                    // The switches and text views are used here without safe calls, so the layout
                    // must contain them.
                    swtchSize.setOnCheckedChangeListener(null)
                    swtchColor.setOnCheckedChangeListener(null)
                    swtchSize.isChecked = false
                    swtchColor.isChecked = false

                    val loseTv = findViewById<TextView>(R.id.loseTv)
                    val winTv = findViewById<TextView>(R.id.winTv)
                    loseTv.text = "0 lose"
                    winTv.text = "0 win"
                    findViewById<TextView>(R.id.BigTv).text = "1X"

                    // Hide banners
                    betsStarterBannerFinal?.visibility = View.GONE
                    wingoBannerFinal?.visibility = View.GONE

                    // Remove dynamic margin
                    val layoutParams = webViewFinal.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins(0, 0, 0, 0)
                    webViewFinal.layoutParams = layoutParams
                    webViewFinal.requestLayout()
                }

            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                error?.let {
                    when (it.errorCode) {
                        ERROR_HOST_LOOKUP, ERROR_CONNECT -> {
                            // Server connection failed
                        }

                        ERROR_TIMEOUT -> {
                            // Request timed out
                        }

                        ERROR_UNKNOWN -> {
                            // Other errors
                        }
                    }
                }

            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                errorResponse?.let {
                    listOf(
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        HttpURLConnection.HTTP_FORBIDDEN,
                        HttpURLConnection.HTTP_UNAUTHORIZED,
                        ERROR_HOST_LOOKUP,
                        ERROR_CONNECT,
                        ERROR_TIMEOUT
                    ).contains(it.statusCode)
                }

            }

            // Cancelling makes a page with an unverifiable certificate fail to load instead of
            // going ahead.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                // Refuse pages whose certificate cannot be verified
                handler.cancel()
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {

                val compiledPatterns = StringUtils.getRegexList().map { Pattern.compile(it) }
                // If the list of patterns is not empty, proceed with checking the URL
                if (compiledPatterns.isNotEmpty()) {
                    // Loop through all the precompiled patterns and check if any match the current URL
                    for (pattern in compiledPatterns) {
                        val matcher = pattern.matcher(url)  // Create a matcher for the current pattern
                        // find() matches anywhere in the URL, not the whole string.
                        if (matcher.find()) {  // If the URL matches any of the regular expressions
                            val urlObj = Uri.parse(url)  // Convert the string URL to a URI object
                            val myIntent = Intent(Intent.ACTION_VIEW, urlObj)  // Create an intent to open the URL in an app (website, etc.)
                            try {
                                startActivity(myIntent)  // Start the activity to open the URL
                            } catch (e: ActivityNotFoundException) {
                                this@WelcomActivity.showToast("No app can open this link")
                            }
                            return true  // Return true as the URL is handled properly
                        }
                    }
                }
                if (url != null && url.startsWith("tg:") ||url != null && url.startsWith("tg://") ||url != null && url.startsWith("telegram:")) {
                    cancelImg.visibility = View.GONE
                    val urlObj = url.toUri()  // Convert the string URL to a URI object
                    val myIntent = Intent(Intent.ACTION_VIEW, urlObj)  // Create an intent to open the URL in an app (website, etc.)
                    try {
                        startActivity(myIntent)  // Start the activity to open the URL
                    } catch (e: ActivityNotFoundException) {
                        this@WelcomActivity.showToast("No app can open this link")
                    }
                    return true  // Return true as the URL is handled properly
                } else if (url != null && url.startsWith("whatsapp://") || url != null && url.startsWith("wa:")) {
                    //Handle WhatsApp intents manually
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        this@WelcomActivity.showToast("No app can open this link")
                    }
                    return true
                } else {
                    //Fallback for unknown schemes (if it doesn't match any of the above)
                    Log.d("TAG", "weclomeAct1212: $url ")
                    // For every other URL the superclass returns false, so the WebView loads it
                    // itself.
                    return super.shouldOverrideUrlLoading(view, url)
                }

            }
        }

        webview.settings.domStorageEnabled = true
        webview.settings.javaScriptEnabled = true
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccess = true
        webview.settings.useWideViewPort = true
        webview.settings.setSupportZoom(true)
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        webview.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // Handle data:image base64 link
                if (url != null && url.startsWith("data:image")) {
                    // substringAfter returns the whole string when "base64," is absent, so only
                    // the text after that marker is decoded.
                    val base64 = url.substringAfter("base64,")
                    val imageData = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                    val downloadsDir =
                        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                    // The millisecond timestamp gives each save its own name; every file gets a
                    // .jpg name and is scanned as image/jpeg, whatever type the data URL states.
                    val fileName =
                        System.currentTimeMillis().toString() + ".jpg"
                    val file = java.io.File(downloadsDir, fileName)
                    try {
                        // use closes the stream even when the write throws.
                        java.io.FileOutputStream(file).use { fos ->
                            fos.write(imageData)
                        }
                        // Notify the media scanner
                        android.media.MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(file.absolutePath),
                            arrayOf("image/jpeg"),
                            null
                        )
                        this@WelcomActivity.showToast("Image Saved") // Show toast after saving
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Default behavior for regular links
                    try {
                        // Any other download URL goes to an external app; if none can take it, the
                        // toast is shown.
                        val urlObj = Uri.parse(url)
                        val myIntent = Intent(Intent.ACTION_VIEW, urlObj)
                        startActivity(myIntent)
                    } catch (e: Exception) {
                        this@WelcomActivity.showToast("No app can open this link")
                    }
                }
            }
        })
        // Registered as "external", so page scripts call window.external.<method>. Only methods
        // annotated with @JavascriptInterface are exposed; updateGameResult is private and only
        // reachable through a handler post.
        webview.addJavascriptInterface(object {
            // A value of 0 is a loss and 1 is a win; any other value is ignored. Example: three
            // losses in a row show "8X", and the next win resets the display to "1X" and the
            // streak to zero.
            private fun updateGameResult(value: Int) {
                if (value == 0) {
                    loseCount++
                    findViewById<TextView>(R.id.loseTv).text = "$loseCount lose"
                    consecutiveLossCount++
                    val view = findViewById<TextView>(R.id.BigTv)
                    // Shifting 1 left doubles the value for each loss: 1 loss gives 2X, 2 give 4X,
                    // 3 give 8X.
                    view.text = "${1 shl consecutiveLossCount}X"
                    view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                } else if (value == 1) {
                    winCount++
                    findViewById<TextView>(R.id.winTv).text = "$winCount win"
                    consecutiveLossCount = 0
                    val view = findViewById<TextView>(R.id.BigTv)
                    view.text = "1X"
                    view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }

            @JavascriptInterface
            fun callNativeMethod(json: String?) {
                try {
                    val jsonObject = JSONObject(json)
                    Log.d("jsonData", jsonObject.toString())

                    when (jsonObject.getString("type")) {
                        "game" -> {
                            val data = jsonObject.getJSONObject("data")
                            val gameUrl = data.getString("url")
                            val gameName =
                                data.optString("gameName", getString(R.string.app_name))

                            // returnType 1 opens a new instance that loads gameUrl as an address.
                            // returnType 2 opens one that renders gameUrl as HTML markup. Other
                            // values do nothing. gameName falls back to the app name when absent.
                            when (data.getInt("returnType")) {
                                1 -> {
                                    val intent = Intent().apply {
                                        setClass(
                                            applicationContext,
                                            WelcomActivity::class.java
                                        )
                                        putExtra("url", gameUrl)
                                        putExtra("type", "url")
                                        putExtra("gameName", gameName)
                                    }
                                    startActivity(intent)
                                }

                                2 -> {
                                    val intent = Intent().apply {
                                        setClass(
                                            applicationContext,
                                            WelcomActivity::class.java
                                        )
                                        putExtra("url", gameUrl)
                                        putExtra("type", "html")
                                        putExtra("gameName", gameName)
                                    }
                                    startActivity(intent)
                                }
                            }
                        }

                        "recharge" -> {

                            // The URL always opens outside the WebView through ACTION_VIEW; a
                            // pattern match only returns before the launch below. If no app can
                            // handle it, the outer catch prints the error.
                            val url =
                                jsonObject.getJSONObject("data").getString("url")

                            val compiledPatterns =
                                StringUtils.getRegexList().map { Pattern.compile(it) }
                            // If the list of patterns is not empty, proceed with checking the URL
                            if (compiledPatterns.isNotEmpty()) {
                                // Loop through all the precompiled patterns and check if any match the current URL
                                for (pattern in compiledPatterns) {
                                    val matcher =
                                        pattern.matcher(url)  // Create a matcher for the current pattern
                                    if (matcher.find()) {  // If the URL matches any of the regular expressions
                                        val urlObj =
                                            url.toUri()  // Convert the string URL to a URI object
                                        val myIntent = Intent(
                                            Intent.ACTION_VIEW,
                                            urlObj
                                        )  // Create an intent to open the URL in an app (website, etc.)
                                        startActivity(myIntent)  // Start the activity to open the URL
                                        return  // The URL is handled
                                    }
                                }
                            }
                            val myIntent =
                                Intent(Intent.ACTION_VIEW, url.toUri())
                            startActivity(myIntent)
                        }

                        "downloadAPK" -> {
                            // Hands the URL to an external app; the WebView's download listener is
                            // not involved.
                            val url =
                                jsonObject.getJSONObject("data").getString("url")
                            val myIntent =
                                Intent(Intent.ACTION_VIEW, url.toUri())
                            startActivity(myIntent)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            @JavascriptInterface
            fun dataFromNative(json: String): String {
                val jsonObject = JSONObject(json)
                val type = jsonObject.getJSONObject("data").getString("type")
                return when (type) {
                    "advertisingId" -> advertisingId
                    "adjustDeviceId" -> adjustDeviceId
                    "prediction" -> {
                        val event = jsonObject.getJSONObject("data").getString("event")
                        when (event) {
                            "timer" -> {
                                // A timer tick makes a new prediction only after Play has been
                                // pressed.
                                if (started) {
                                    handler.post {
                                        prediction()
                                    }
                                }
                                ""
                            }

                            "result" -> {
                                // Results that arrive before Play are not counted.
                                if (!started) return "{}" // check flag

                                val value = jsonObject.getJSONObject("data").getInt("value")
                                handler.post { updateGameResult(value) }
                                "{}"
                            }

                            else -> ""
                        }
                    }

                    else -> ""
                }
            }

            @JavascriptInterface
            fun callAnalysisEvents(json: String?) {
                // Parse the JSON data
                val jsonObject = if (json != null) JSONObject(json) else null
                Log.d("jsonData1", jsonObject.toString())
                val type = jsonObject?.getString("type")
                if (type != null) {
                    when (type) {
                        "login" -> {
                           AppsFlyerEventCalls("login")
                        }

                        "register" -> {
                            AppsFlyerEventCalls("register")
                        }

                        "recharge" -> {
                           AppsFlyerEventCalls("recharge")
                        }

                        "purchase" -> {
                            AppsFlyerEventCalls("purchase")
                        }

                        "first_purchase" -> {
                            AppsFlyerEventCalls("first_purchase")
                        }
                    }
                }
            }
        }, "external")

        // "url" and "html" require a non-null url. A null type requires the FASTEST_DOMAIN extra,
        // and an empty value is replaced by a default home address. Any other type loads nothing.
        when (this.type) {
            "url" -> {
                webview.loadUrl(url!!)
                Log.d("TAG", "weclomeAct1212: $url ")
            }

            "html" -> {
                // With a null base URL the HTML is rendered with an about:blank origin.
                webview.loadDataWithBaseURL(null, url!!, "text/html", "utf-8", null)
                Log.d("TAG", "weclomeAct1212: $url ")
            }

            null -> {
                webview.loadUrl(fastestDomain!!.ifEmpty { "https://home.example" })
                Log.d("TAG", "weclomeAct1212: $url ")
            }
        }

    }

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the result API requires. A successful result with a stored callback gets the picked URI, or
     * null. Every other outcome also sends null, so the page's file request always completes and
     * the callback is cleared.
     */
    val pickMediaContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            var callbackReset = false
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val uri = data?.data

                val callback = fileUploadCallback
                if (callback != null) {
                    try {
                        if (uri != null) {
                            callback.onReceiveValue(arrayOf(uri))
                        } else {
                            callback.onReceiveValue(null)
                        }
                    } catch (e: java.lang.Exception) {
                    }
                    fileUploadCallback = null
                    callbackReset = true
                }

            }
            // Covers cancelled pickers and successful results that arrive with no stored callback.
            if (!callbackReset) {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
            }
        }

    /**
     * Fallback picker for images only; CATEGORY_OPENABLE limits it to content that can be opened
     * as a stream, and the result arrives in onActivityResult.
     */
    private fun openImageChooserActivity() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_UPLOAD_REQUEST_CODE)
    }

    /**
     * Handles the fallback chooser. On success the picked data string is parsed into a one-element
     * URI array. On any other result the callback gets an empty array and is cleared; the !!
     * throws when no callback is stored, and that exception is swallowed before the toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data?.data != null) {
                val results = arrayOf(Uri.parse(data.dataString))
                fileUploadCallback?.onReceiveValue(results)
            }
        } else {
            try {
                fileUploadCallback!!.onReceiveValue(emptyArray())
                fileUploadCallback = null
            } catch (e: Exception) {
            }
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * HTML pages close at once. Otherwise back steps through WebView history and closes the
     * activity only when there is none.
     */
    override fun onBackPressed() {
        when (type) {
            "html" -> {
                super.onBackPressed()
            }

            else -> {
                if (webview.canGoBack()) {
                    val wingoBanner = findViewById<View>(R.id.wingoBanner)
                    // While the WinGo banner is showing, back stops the predictions and returns to
                    // the starter banner without navigating; the next back press then goes back in
                    // history.
                    if (wingoBanner?.visibility == View.VISIBLE) {
                        // Hide wingoBanner and show betsStarterBanner
                        val betsStarterBanner = findViewById<View>(R.id.betsStarterBanner)
                        wingoBanner.visibility = View.GONE
                        betsStarterBanner?.visibility = View.VISIBLE
                        started = false
                    } else {
                        webview.goBack()
                    }
                    
                } else {
                    super.onBackPressed()
                }
            }
        }

    }

    /**
     * The WebView is stopped, emptied and pointed at a blank page before destroy, all before the
     * superclass teardown.
     */
    override fun onDestroy() {
        webview.stopLoading()
        webview.clearHistory()
        webview.clearCache(true)
        webview.loadUrl("about:blank")
        webview.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

    }

    @SuppressLint("CommitPrefEdits")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Comma-split values read from the "ids" preference in onCreate.
     */
    private var ids: Array<String> = emptyArray()  // Store id values

    /**
     * Must run on the main thread because it changes views; bridge events reach it through handler
     * posts. The text depends on colorMode, and each of the five possible strings has its own
     * background color.
     */
    private fun prediction() {
        // Determine display text based on colorMode state
        val textView = findViewById<TextView>(R.id.prediction)
        val colorText = if (colorMode) { 
            // RED/GREEN mode - only show colors
            predictionForColor()
        } else { 
            // SMALL/BIG mode - only show size
            predictionForNumber()
        }
        
        textView.text = colorText
        textView.gravity = Gravity.CENTER
        
        // Set background color based on prediction result
        when(colorText) {
            "Red" -> textView.setBackgroundColor(Color.parseColor("#FF0000")) // Red background
            "Green" -> textView.setBackgroundColor(Color.rgb(85, 179, 105)) // Green background
            "Violet" -> textView.setBackgroundColor(Color.parseColor("#9C27B0")) // Violet background
            "Small" -> textView.setBackgroundColor(Color.parseColor("#2196F3")) // Blue background
            "Big" -> textView.setBackgroundColor(Color.parseColor("#FF9800")) // Orange background
        }
    }


    private fun predictionForColor(): String {
        // Math.random gives [0,1): [0,0.45) is Red (45%), [0.45,0.9) is Green (45%) and [0.9,1) is
        // Violet (10%); for example 0.93 gives Violet.
        val rand = Math.random()
        return if (rand < 0.45) {
            "Red"
        } else if (rand < 0.9) {
            "Green"
        } else {
            "Violet"
        }
    }

    private fun predictionForNumber(): String {
        // Values in [0,0.5) give Small and the rest give Big, so exactly 0.5 gives Big.
        val rand = Math.random()
        return if (rand < 0.5) {
            "Small"
        } else {
            "Big"
        }
    }

    /**
     * Handles only the "advertisingId" request. The lookup runs on Dispatchers.IO because
     * getAdvertisingIdInfo is a blocking call that must not run on the main thread. GlobalScope
     * does not tie the work to this activity's lifecycle.
     */
    fun dataFromNative(json: String) {
        val jsonObject = JSONObject(json)
        val type = jsonObject.getJSONObject("data").getString("type")
        when (type) {
            "advertisingId" -> {
                GlobalScope.launch(Dispatchers.IO) {
                    try{
                        val advertisingIdInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                        // If the user limited ad tracking, the ID is reported as empty.
                        var adId: String = if (advertisingIdInfo.isLimitAdTrackingEnabled) {
                            // User has opted out of tracking
                            ""
                        } else {
                            // Get the actual advertising ID
                            advertisingIdInfo.id.toString()
                        }
                        if (adId == "00000000-0000-0000-0000-000000000000") {
                            adId = ""
                        }
                        // Written on an IO thread and later read by the bridge on its own thread.
                        advertisingId = adId
                    }catch (e:Exception){
                        // On any failure, such as Play services being unavailable, the ID stays
                        // empty.
                        e.printStackTrace()
                        advertisingId = ""
                    }
                }
            }
        }
    }

    /**
     * Sends the event with an "ar_" prefix, e.g. "register" becomes "ar_register", and no event
     * values. The listener only logs, and any exception is swallowed so analytics cannot break the
     * bridge call.
     */
    private fun AppsFlyerEventCalls(eventName:String){
          try {
                 AppsFlyerLib.getInstance().logEvent(this, "ar_"+eventName, null, object : AppsFlyerRequestListener {
                                  override fun onSuccess() {
                                      //When the event successfully sends to AppsFlyer, this method runs
                                      Log.d("AppsflyerEvent", "Event call Successfully")
                                  }

                                  override fun onError(errorCode: Int, errorDesc: String) {
                                      //When the event isn't sent to AppsFlyer, this method runs
                                      Log.d("AppsflyerEvent", "Error")
                                  }
                              })

          }catch (_:Exception){

          }
    }
}
