/*
 * Feeds RemoteMessages built from plain Bundles into MyFirebaseMessagingService and checks the
 * AlertDialog it shows over MainActivity, whose onCreate has stored it as the dialog host. setUp
 * creates MainActivity before the service, and foreground sets which importance the
 * ActivityManager reports for this package, which decides whether a dialog appears. Later tests
 * cover token storage and broadcast and the URL and cookie helpers in Utils.
 */
package com.aldedex.ralnerel.pushService

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldedex.ralnerel.MainActivity
import com.aldedex.ralnerel.R
import com.aldedex.ralnerel.utils.Utils
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.PicassoProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var service: MyFirebaseMessagingService

    @Before
    fun setUp() {
        // Created first so MainActivity.activity points at this instance when messages arrive.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        foreground(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    }

    private fun foreground(importance: Int) {
        // setProcesses replaces the process list with this single entry for the app's package.
        val process = RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).also { it.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    private fun receive(vararg pairs: Pair<String, String>): AlertDialog? {
        // Keys starting with gcm.n. fill the message's notification part; others such as url
        // become its data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        // Idling lets main-thread work posted by the service show the dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun foregroundMessageShowsTheDialogAndOpensItsLinkInMainActivity() {
        // Picasso's provider must be set up so the dialog can load the image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val images = MockWebServer()
        val image = images.url("/bell.png").toString()
        val dialog = receive("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "Read on", "gcm.n.image" to image, "url" to "news/1")!!
        assertEquals("News", dialog.text(R.id.notification_title))
        assertEquals("Read on", dialog.text(R.id.notification_body))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.notification_image).visibility)
        // Waits up to ten seconds for the image request, showing the gcm.n.image URL was fetched.
        assertEquals("/bell.png", images.takeRequest(10, TimeUnit.SECONDS)?.path)
        images.shutdown()

        // Open link dismisses the dialog, and the relative url data "news/1" reaches
        // MainActivity's WebView as a full URL.
        dialog.findViewById<View>(R.id.notification_open_link).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("https://ralnerel.example/news/1", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun messageWithoutTitleImageOrLinkShowsTheAppNameAndCloses() {
        val dialog = receive("gcm.n.e" to "1", "gcm.n.body" to "Hello")!!
        // Without a title the app name is shown; with no image or url both views are GONE.
        assertEquals(app.getString(R.string.app_name), dialog.text(R.id.notification_title))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.notification_image).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.notification_open_link).visibility)

        dialog.findViewById<View>(R.id.notification_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backgroundOrDataOnlyMessagesShowNothing() {
        // A data-only message shows nothing, and neither does a notification while the process is
        // only cached.
        assertNull(receive("url" to "news/1"))
        foreground(RunningAppProcessInfo.IMPORTANCE_CACHED)
        assertNull(receive("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "Read on"))
    }

    @Test
    fun newTokenIsStoredAndBroadcast() {
        var broadcast: String? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcast = intent.getStringExtra("token")
            }
        }, IntentFilter("registrationComplete"))

        service.onNewToken("token-1")
        // Idle is needed because LocalBroadcastManager delivers to receivers through a main-thread
        // handler.
        shadowOf(Looper.getMainLooper()).idle()
        // The token is saved as regId in the ah_firebase preferences and sent in a
        // registrationComplete broadcast.
        assertEquals("token-1", app.getSharedPreferences("ah_firebase", 0).getString("regId", null))
        assertEquals("token-1", broadcast)
    }

    @Test
    fun fullUrlsAndCookies() {
        assertEquals("http://news.example/a", Utils.getFullUrl(app, "http://news.example/a"))
        // Absolute http URLs pass unchanged; a relative path is prefixed with the site root.
        assertEquals("https://ralnerel.example/news/1", Utils.getFullUrl(app, "news/1"))

        CookieManager.getInstance().setCookie("https://ralnerel.example", "session=abc")
        CookieManager.getInstance().setCookie("https://ralnerel.example", "theme=dark")
        assertEquals("dark", Utils.getCookie("https://ralnerel.example", "theme"))
        // Only the first = splits name from value, so a value ending in = comes back whole.
        CookieManager.getInstance().setCookie("https://ralnerel.example", "token=YWI=")
        assertEquals("YWI=", Utils.getCookie("https://ralnerel.example", "token"))
        // An empty value, an absent name or another host all give an empty string.
        CookieManager.getInstance().setCookie("https://ralnerel.example", "token=")
        assertEquals("", Utils.getCookie("https://ralnerel.example", "token"))
        assertEquals("", Utils.getCookie("https://ralnerel.example", "lang"))
        assertEquals("", Utils.getCookie("https://news.example", "theme"))
    }
}
