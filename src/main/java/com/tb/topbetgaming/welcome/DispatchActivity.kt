/*
 * Splash screen that picks a server address and then opens WelcomActivity. onCreate probes the
 * last saved address, or a placeholder when none is saved. If that probe fails, it fetches a list
 * through ApiClientRelease and probes each entry in order. The first address that answers with a
 * success status goes to proceedToMainActivity, or the placeholder if none does. That method saves
 * any real address under the key onCreate reads at the next start.
 */
package com.tb.topbetgaming.welcome

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.api.ApiClientRelease
import com.tb.topbetgaming.utils.StringUtils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DispatchActivity : AppCompatActivity() {

    /**
     * Sends one GET and reports true only for a 2xx status; any exception reports false. The
     * callback runs on the new thread, not the caller's.
     */
    private fun checkDomainReachabilityWithOkHttp(url: String, callback: (Boolean) -> Unit) {
        // Uses OkHttp's default timeouts, not the three-second limits used in
        // checkDomainsAvailability.
        val okHttpClient = OkHttpClient()

        // Ensure the URL starts with a scheme
        val formattedUrl = if (!url.startsWith("http") && !url.startsWith("https")) {
            "https://$url"
        } else {
            url
        }

        val request = Request.Builder()
            .url(formattedUrl)
            .build()

        // Execute the request in a background thread
        Thread {
            try {
                val response = okHttpClient.newCall(request).execute()
                val isReachable = response.isSuccessful
                response.close()
                println("Response Code: ${response.code}")
                callback(isReachable)
            } catch (e: Exception) {
                println("Error while sending GET request: ${e.message}")
                callback(false)
            }
        }.start()
    }

    fun checkDomainsAvailability(domains: List<String>, callback: (String?) -> Unit) {
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS) // Set connection timeout to 3 seconds
            .readTimeout(3, TimeUnit.SECONDS)    // Set read timeout to 3 seconds
            .build()

        Thread {
            var reachableUrl: String? = null

            // Iterate through the domains and check their availability
            for (domain in domains) {
                val url = if (!domain.startsWith("http") && !domain.startsWith("https")) {
                    "https://$domain"
                } else {
                    domain
                }

                // A malformed URL throws from the builder inside this try, so it is only logged
                // and the loop moves on to the next domain.
                try {
                    val request = Request.Builder()
                        .url(url)
                        .build()

                    val result = client.newCall(request).execute()
                    result.close()
                    if (result.isSuccessful) {
                        reachableUrl = url
                        break // Stop checking once a successful response is found
                    }
                } catch (e: java.net.SocketTimeoutException) {
                    println("Timeout for domain: $domain")
                } catch (e: Exception) {
                    println("Error checking domain $domain: ${e.message}")
                }
            }

            callback(reachableUrl)
        }.start()
    }


    /**
     * Always answers with a list: the body's data on success, or an empty list otherwise. An error
     * status, a transport failure, or a null body or data field all give an empty list, because
     * the throw from !! is caught below.
     */
    private fun loadJsonUrls(callback: (List<String>) -> Unit) {
        ApiClientRelease.apiService.getUrls().enqueue(object : Callback<StringUtils.JsonUrls> {


            override fun onResponse(call: Call<StringUtils.JsonUrls>, response: Response<StringUtils.JsonUrls>) {
                // Check if the response was successful
                try {
                    if (response.isSuccessful()) {
                        val urls = response.body()
                        val data = urls?.data
                        callback(data!!)
                    } else {
                        // Return an empty list if the response was not successful
                            callback(emptyList())
                    }
                } catch (e: Exception) {
                    // Return an empty list in case of any exception
                        callback(emptyList())
                }
            }


            override fun onFailure(call: Call<StringUtils.JsonUrls>, t: Throwable) {
                callback(emptyList())
            }

        })
    }


    fun proceedToMainActivity(fastestDomain: String) {
        // Retrieve SharedPreferences
        if (fastestDomain != "https://default.example") {
            // Same preferences file and key that onCreate reads, so this address is the first one
            // probed on the next launch.
            val sharedPreferences = getSharedPreferences(packageName + getString(R.string.shared_preferences_suffix), MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("fastestDomain", fastestDomain)
            editor.apply()
        }

        val intent = Intent(this, WelcomActivity::class.java)
        intent.putExtra("FASTEST_DOMAIN", fastestDomain)
        startActivity(intent)
        // Turning off the transition makes the switch instant, and finish removes the splash
        // screen from the back stack.
        overridePendingTransition(0, 0)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        actionBar?.hide()

        setContentView(R.layout.activity_splash)

        val sharedPreferences = getSharedPreferences(packageName + getString(R.string.shared_preferences_suffix), MODE_PRIVATE)
        // A missing or empty stored value falls back to the placeholder, so the first probe always
        // gets a URL.
        val savedDomain = sharedPreferences.getString("fastestDomain", "")
            ?.ifEmpty { "https://default.example" }.toString()

        // The list is fetched only when the saved address fails. For example, if it returns 503,
        // loadJsonUrls runs and each listed domain is probed.
        checkDomainReachabilityWithOkHttp(url = savedDomain) { isReachable ->
            if (isReachable) {
                proceedToMainActivity(savedDomain)
            } else {
                Log.d("otherwise", "...otherwise...")
                loadJsonUrls { jsonUrls ->
                    Log.d("data", jsonUrls.toString())
                    // An empty list, which every fetch failure also produces, goes straight to the
                    // placeholder without any probing.
                    if (jsonUrls.isNotEmpty()) {
                        // Call function to check if the domains are reachable
                        checkDomainsAvailability(jsonUrls) { fastestDomain ->
                            fastestDomain?.let {
                                proceedToMainActivity(it)
                            } ?: run {
                                // Reached when no listed domain returned a 2xx status.
                                proceedToMainActivity("https://default.example")
                            }
                        }
                    }else{
                        proceedToMainActivity("https://default.example")
                    }
                }
            }
        }

    }

}
