package co.za.ralnerel.android_ralnerel_update.apiClasses

import android.app.Activity
import co.za.ralnerel.android_ralnerel_update.models.GetLatestVersionResponse
import co.za.ralnerel.android_ralnerel_update.network.ApiCallback
import co.za.ralnerel.android_ralnerel_update.network.ApiClient

class LatestVersion(var activity: Activity?) {

    fun getLatestVersion(appId: String, completion: (GetLatestVersionResponse) -> Unit) {

        val api = ApiClient().getApiInterface()!!
        // activity must be set before this call; the !! throws otherwise.
        api.getLatestVersion(appId).enqueue(object :
            ApiCallback<GetLatestVersionResponse>(activity!!) {
            // completion runs only here, so callers never hear of failed calls.
            override fun onSuccess(response: GetLatestVersionResponse) {
                completion(response)
            }
        })

    }
}
