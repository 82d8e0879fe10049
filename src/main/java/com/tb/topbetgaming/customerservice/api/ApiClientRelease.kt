/*
 * Declares the domain server's two GET calls and builds a fresh Retrofit service for them, with
 * Gson mapping the bodies onto StringUtils.JsonUrls and StringUtils.JsonUrl.
 */
package com.tb.topbetgaming.customerservice.api

import com.tb.topbetgaming.utils.StringUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * The client of the server that hands out the site's domains. Its address is the setting
 * `api.baseUrl` (a system property), read on each use.
 */
object ApiClientRelease {
    /**
     * Rebuilt on every read, so a changed property takes effect on the next call; Retrofit rejects
     * a base URL without a trailing slash.
     */
    val apiService: ApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("api.baseUrl", "https://api.default.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}

interface ApiService {
    @GET("urls")
    fun getUrls(): Call<StringUtils.JsonUrls>

    @GET("url")
    fun getUrl(): Call<StringUtils.JsonUrl>
}
