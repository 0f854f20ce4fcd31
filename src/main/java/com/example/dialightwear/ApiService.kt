/*
 * Retrofit interface that fetches the latest glucose entries; the secret goes in the api-secret
 * header, and count defaults to one entry.
 */
package com.example.dialightwear

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface ApiService {
    @GET("api/v1/entries.json")
    suspend fun getGlucoseData(
        @Header("api-secret") apiSecret: String,
        @Query("count") count: Int = 1
    ): List<GlucoseResponse>
}
