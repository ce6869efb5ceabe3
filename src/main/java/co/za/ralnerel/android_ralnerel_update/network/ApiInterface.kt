/*
 * Declares the one update endpoint: a GET to GetAppUpdateByAppId with the app id as the appId
 * query parameter.
 */
package co.za.ralnerel.android_ralnerel_update.network

import co.za.ralnerel.android_ralnerel_update.models.GetLatestVersionResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {

    @GET("GetAppUpdateByAppId")
    fun getLatestVersion(@Query("appId") appId:String): Call<GetLatestVersionResponse>

}
