/*
 * Builds the Retrofit service for the update API at Data.baseUrl, using Gson for JSON and OkHttp
 * with 45-second connect, write and read timeouts.
 */
package co.za.ralnerel.android_ralnerel_update.network

import co.za.ralnerel.android_ralnerel_update.classes.Data
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    private val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
        connectTimeout(45, TimeUnit.SECONDS)
        writeTimeout(45, TimeUnit.SECONDS)
        readTimeout(45, TimeUnit.SECONDS)
    }

    private var apiInterface: ApiInterface? = null

    /**
     * Each call builds a new Retrofit and OkHttpClient from the shared builder and replaces the
     * stored apiInterface, so callers should keep the result.
     */
    fun getApiInterface(): ApiInterface {
        val retrofit = Retrofit.Builder()
                .baseUrl(Data.baseUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        apiInterface = retrofit.create(ApiInterface::class.java)
        return apiInterface!!
    }
}
