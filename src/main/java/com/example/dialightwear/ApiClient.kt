package com.example.dialightwear

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the glucose server. Its base URL is one setting, the system property
 * dialight.base_url (ending in '/'), read once when apiService is first used.
 */
object ApiClient {
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("dialight.base_url", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
