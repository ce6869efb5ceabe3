/*
 * Drives SplashActivity under Robolectric against a MockWebServer that answers as the update
 * server, then builds the Intent it starts into a real MainActivity to read which URL its WebView
 * loaded. Each test enqueues responses in the order the app asks for them: first the version
 * check, then any APK download. Network state is faked through shadowed NetworkCapabilities, and
 * await pumps the main looper so results posted back from background requests get delivered.
 */
package com.aldedex.ralnerel

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import co.za.ralnerel.android_ralnerel_update.classes.Data
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import com.aldedex.ralnerel.classes.KitKatSupport
import com.aldedex.ralnerel.objects.Preferences.customPreference
import com.aldedex.ralnerel.objects.Preferences.dynamicLink
import com.aldedex.ralnerel.utils.Utils
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Points the update library at the mock server; the check then requests
        // GetAppUpdateByAppId under this path, as the first test asserts.
        Data.baseUrl = server.url("/api/app/").toString()
        network(true)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun network(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Online means Wi-Fi with INTERNET and VALIDATED; offline leaves the capabilities empty,
        // and either set is installed for the current active network.
        if (online) shadowOf(caps).run {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * apkURL points back at this server, so a later enqueued response serves the download. In
     * these tests a latestVersion of 0 or 1 opens the site and 2 prompts an update.
     */
    private fun version(latest: Int) = MockResponse().setBody(
        """{"apkName":"Ralnerel.apk","apkURL":"${server.url("/Ralnerel.apk")}","latestVersion":$latest,"success":true}"""
    )

    /**
     * setup() runs the activity's full startup lifecycle before it is returned.
     */
    private fun splash(intent: Intent? = null) = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /** Runs the main looper while the other threads answer, until [get] gives something. */
    private fun <T> await(get: () -> T?): T {
        // At most 200 rounds with 25 ms sleeps, so a wait gives up after roughly five seconds plus
        // the looper work.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nothing came")
    }

    /**
     * nextStartedActivity gives null until something has been started and removes the Intent it
     * returns.
     */
    private fun nextStarted(activity: SplashActivity) = await { shadowOf(activity).nextStartedActivity }

    private fun loadedUrl(started: Intent): String? {
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Building the started Intent into MainActivity runs its onCreate, so the url extra is
        // checked as the WebView actually receives it.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        return shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    private fun prompt() = await { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }

    @Test
    fun onlineWithNoNewerVersionOpensTheWebsiteOrTheLaunchLink() {
        server.enqueue(version(1))
        assertEquals("https://ralnerel.example/", loadedUrl(nextStarted(splash())))
        // takeRequest returns the first recorded request, the version check, with this app's
        // package as appId.
        assertEquals("/api/app/GetAppUpdateByAppId?appId=com.aldedex.ralnerel", server.takeRequest().path)

        server.enqueue(version(0))
        val launch = Intent(app, SplashActivity::class.java).putExtra("url", "https://news.example/a")
        assertEquals("https://news.example/a", loadedUrl(nextStarted(splash(launch))))
    }

    @Test
    fun offlineShowsTheNetworkDialogAndRetryGoesOn() {
        network(false)
        val activity = splash()
        // The dialog shares view ids with the update prompt, such as downloadLatest and
        // downloadCancel, for its title, description and buttons.
        val dialog = activity.supportFragmentManager.findFragmentByTag(NetworkDialogFragment.TAG) as NetworkDialogFragment
        val view = dialog.requireView()
        assertEquals(app.getString(R.string.network_error_title), view.findViewById<AppCompatTextView>(R.id.updateAvailable).text)
        assertEquals(app.getString(R.string.network_error_description), view.findViewById<AppCompatTextView>(R.id.updateDescription).text)
        assertEquals("Exit", view.findViewById<AppCompatButton>(R.id.downloadCancel).text)
        assertNull(shadowOf(activity).nextStartedActivity)

        network(true)
        server.enqueue(version(1))
        val retry = view.findViewById<AppCompatButton>(R.id.downloadLatest)
        assertEquals("Retry", retry.text)
        // Retry after going online repeats the check; version 1 then leads on to MainActivity.
        retry.performClick()
        assertEquals("https://ralnerel.example/", loadedUrl(nextStarted(activity)))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun networkDialogRestoredAfterRecreationLeavesTheOldActivity() {
        network(false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        network(true)
        server.enqueue(version(1))
        // Recreation rebuilds the dialog through the fragment manager; the test expects its Retry
        // to finish the current activity, as the positive button does when no listener is set (see
        // the next test).
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag(NetworkDialogFragment.TAG) as NetworkDialogFragment
        restored.requireView().findViewById<View>(R.id.downloadLatest).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun networkDialogDefaultsWithoutListeners() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun show(): NetworkDialogFragment = NetworkDialogFragment.newInstance("t", "d", "yes", "no", false).also {
            it.show(host.supportFragmentManager, "general")
            shadowOf(Looper.getMainLooper()).idle()
        }

        val noListener = show()
        // With no listener the negative button only dismisses the dialog and leaves the host
        // running, while the positive button below finishes it.
        noListener.requireView().findViewById<View>(R.id.downloadCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(noListener.isAdded)
        assertFalse(host.isFinishing)

        show().requireView().findViewById<View>(R.id.downloadLatest).performClick()
        assertTrue(host.isFinishing)
    }

    @Test
    fun newerVersionDownloadsAndPromptsTheInstall() {
        server.enqueue(version(2))
        val activity = splash()
        // Granted after the prompt appears but before the click, which is when the download path
        // looks for them.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // Bytes cycle 0 to 127 then -128 to -1 as toByte() wraps, e.g. index 300 gives 44, so a
        // truncated or reordered copy fails the comparison.
        val apk = ByteArray(5000) { it.toByte() }
        server.enqueue(MockResponse().setBody(okio.Buffer().write(apk)))
        prompt().findViewById<View>(R.id.downloadLatest).performClick()

        val install = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file lands in filesDir under Ralnerel_<latestVersion>/<apkName> and is handed out
        // through the package's provider authority as a content Uri.
        assertEquals("content://com.aldedex.ralnerel.provider/files/Ralnerel_2/Ralnerel.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, File(app.filesDir, "Ralnerel_2/Ralnerel.apk").readBytes())
    }

    @Test
    fun failedDownloadClosesTheProgressAndGoesOn() {
        server.enqueue(version(2))
        val activity = splash()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        server.enqueue(MockResponse().setResponseCode(404))
        prompt().findViewById<View>(R.id.downloadLatest).performClick()
        assertEquals("https://ralnerel.example/", loadedUrl(nextStarted(activity)))
        // The latest AlertDialog at this point is expected to be closed while the app goes on to
        // the site.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun downloadWithoutStoragePermissionsAsksForThem() {
        server.enqueue(version(2))
        val activity = splash()
        prompt().findViewById<View>(R.id.downloadLatest).performClick()
        assertTrue(WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Only the version check reached the server, so no download starts before the permission
        // is granted.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun cancelOpensMainActivity() {
        server.enqueue(version(2))
        val activity = splash()
        prompt().findViewById<View>(R.id.downloadCancel).performClick()
        assertEquals("https://ralnerel.example/", loadedUrl(nextStarted(activity)))
    }

    @Test
    fun olderVersionsAreComparedAsNumbers() {
        // Installed 10 against latest 9: a string comparison would put "9" after "10" and prompt,
        // so the absence of a dialog shows a numeric comparison.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 10
        server.enqueue(version(9))
        assertNotNull(loadedUrl(nextStarted(splash())))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun errorStatusOrUnreachableServerOpensMainActivity() {
        server.enqueue(MockResponse().setResponseCode(500))
        assertNotNull(loadedUrl(nextStarted(splash())))

        var heard = false
        server.enqueue(MockResponse().setResponseCode(500))
        // Calls the library directly to show that an error status ends in onNoUpdate.
        UpdateToLatest().checkLatestVersion(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "com.aldedex.ralnerel",
            object : UpdateToLatest.AppVersionCheckerListenerInterface { override fun onNoUpdate() { heard = true } })
        // takeIf gives null until the flag is set, so await waits for the callback.
        await { heard.takeIf { it } }

        // With the server down the request cannot connect, and the splash still opens
        // MainActivity.
        server.shutdown()
        assertNotNull(loadedUrl(nextStarted(splash())))
    }

    @Test
    fun helpers() {
        // customPreference opens the SharedPreferences file with that name; values are read back
        // through getSharedPreferences, and dynamicLink reads as empty until set.
        val prefs = app.customPreference("links")
        assertEquals("", prefs.dynamicLink)
        prefs.dynamicLink = "https://news.example/b"
        assertEquals("https://news.example/b", app.getSharedPreferences("links", 0).dynamicLink)

        assertFalse(Utils.hasPermissions(app, WRITE_EXTERNAL_STORAGE))
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertTrue(Utils.hasPermissions(app, WRITE_EXTERNAL_STORAGE))

        val bar = ProgressBar(app)
        KitKatSupport().handleProgressTint(bar)
        assertEquals(Color.WHITE, bar.indeterminateTintList?.defaultColor)
    }
}
