/*
 * Receives Firebase Cloud Messaging events and turns them into either a stored token or an in-app
 * popup. A new token is saved under regId in the SHARED_PREF preferences, logged, and announced
 * through a local REGISTRATION_COMPLETE broadcast that carries a token extra. An incoming message
 * goes first to handlePushMessage, which takes an optional url from the data payload. It then goes
 * to handleNotificationMessage, which shows the NotificationUtils dialog only while the app is in
 * the foreground. Both handlers catch any exception and only print it.
 */
package com.aldedex.ralnerel.pushService

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedex.ralnerel.App
import com.aldedex.ralnerel.config.Config.REGISTRATION_COMPLETE
import com.aldedex.ralnerel.config.Config.SHARED_PREF
import com.aldedex.ralnerel.utils.NotificationUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: ${remoteMessage.from}")

        handlePushMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        storeRegIdInPref(token)
        sendRegistrationToServer(token)

        val registrationComplete = Intent(REGISTRATION_COMPLETE)
        registrationComplete.putExtra("token", token)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(registrationComplete)
    }

    private fun sendRegistrationToServer(token: String) {
        Log.i(TAG, "sendRegistrationToServer: $token")
    }

    /**
     * App.getContext() must be non-null here, because the !! throws otherwise.
     */
    private fun storeRegIdInPref(token: String) {
        val pref =
            App.getContext()!!.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("regId", token)
        editor.apply()
    }

    private fun handlePushMessage(remoteMessage: RemoteMessage) {
        try {
            // Data-only messages carry no notification and are dropped. linkUrl stays empty unless
            // the data map has a url key, and an empty value later hides the link button.
            if (remoteMessage.notification != null) {
                var linkUrl = ""

                if (remoteMessage.data.isNotEmpty()) {
                    if (remoteMessage.data.containsKey("url")) {
                        linkUrl = remoteMessage.data["url"].toString()
                    }
                }

                handleNotificationMessage(remoteMessage.notification!!, linkUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleNotificationMessage(
        notificationMessage: RemoteMessage.Notification,
        url: String
    ) {

        try {
            val title = notificationMessage.title
            val body = notificationMessage.body
            // The image Uri becomes a string, or null when absent, so the dialog can hide its
            // image view.
            val imageUrl = if (notificationMessage.imageUrl != null)
                notificationMessage.imageUrl.toString()
            else null

            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                NotificationUtils().inAppPushNotificationDialog(title, body, imageUrl, url)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
    }
}
