/*
 * Requests an app's latest version from the update API, with a new client interface built on every
 * call. A successful response goes to the caller's completion lambda, while ApiCallback receives
 * the activity and optional listener.
 */
package co.za.ralnerel.android_ralnerel_update.apiClasses

import android.app.Activity
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import co.za.ralnerel.android_ralnerel_update.models.GetLatestVersionResponse
import co.za.ralnerel.android_ralnerel_update.network.ApiCallback
import co.za.ralnerel.android_ralnerel_update.network.ApiClient

class LatestVersion(var activity: Activity?) {

    fun getLatestVersion(appId: String, listener: UpdateToLatest.AppVersionCheckerListenerInterface? = null, completion: (GetLatestVersionResponse) -> Unit) {

        val api = ApiClient().getApiInterface()
        // The activity must be set before this call, since activity!! throws NullPointerException
        // when it is null.
        api.getLatestVersion(appId).enqueue(object :
            ApiCallback<GetLatestVersionResponse>(activity!!, listener) {
            // completion runs only here; failed calls reach the listener through ApiCallback.
            override fun onSuccess(response: GetLatestVersionResponse) {
                completion(response)
            }
        })

    }
}
