/*
 * Adapts Retrofit's Callback to a single onSuccess hook. A 2xx response hands its body to the
 * subclass. A non-2xx response or a transport failure builds a new UpdateToLatest and passes it an
 * error listener. Both paths log the request first.
 */
package co.za.ralnerel.android_ralnerel_update.network

import android.content.Context
import android.util.Log
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Errors go to the listener passed in, or else to the context when it implements
 * AppVersionCheckerListenerInterface.
 */
abstract class ApiCallback<T>(c: Context, private val listener: UpdateToLatest.AppVersionCheckerListenerInterface? = null) : Callback<T> {

    private var context: Context? = c
    private var validateResponse: Boolean = true

    abstract fun onSuccess(response: T)

    override fun onResponse(call: Call<T>?, response: Response<T>) {
        Log.d("ErrorOnUpdate00", "${response.code()} - ${call?.request()}")
        if (response.isSuccessful) {
            this.onSuccess(response.body()!!)
        } else if (!response.isSuccessful) {
            // The listener given to the constructor wins; without one the context is used only if
            // it implements the interface, otherwise onError receives null.
            UpdateToLatest().onError(listener ?: this.context as? UpdateToLatest.AppVersionCheckerListenerInterface)
        }
    }

    override fun onFailure(call: Call<T>?, error: Throwable) {
        Log.d("ErrorOnUpdate01", "${call?.request()}")
        UpdateToLatest().onError(listener ?: this.context as? UpdateToLatest.AppVersionCheckerListenerInterface)
    }
}
