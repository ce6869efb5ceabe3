/*
 * Starts the app by checking for a usable network. If there is one, it asks UpdateToLatest for the
 * latest version of this app id, or for a Play Store build goes straight to onNoUpdate, which
 * opens MainActivity. The activity passes itself as the version-check listener, so UpdateToLatest
 * receives an object whose onNoUpdate opens MainActivity. With no network it shows a
 * NetworkDialogFragment: its retry button runs the whole check again, and its cancel button,
 * having no listener, exits the process.
 */
package com.aldedex.ralnerel

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import com.aldedex.ralnerel.classes.GetContext

class SplashActivity : AppCompatActivity(), UpdateToLatest.AppVersionCheckerListenerInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        GetContext(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        checkNetworkConnection() // Check for the latest version
    }

    private fun checkNetworkConnection() {

        val isNetworkAvailable = hasNetwork()

        if (isNetworkAvailable) {

            val appId = this.getString(R.string.ralnerel_app_version)
            // When this resource is true the self-update request is skipped and the app proceeds
            // as if no update exists.
            val isOnPlayStore = resources.getBoolean(R.bool.is_on_play_store)

            if (!isOnPlayStore) {
                UpdateToLatest().checkLatestVersion(this, appId, this)
            } else {
                onNoUpdate()
            }

        } else {
            val title = getString(R.string.network_error_title)
            val description = getString(R.string.network_error_description)
            val buttonPositive = getString(R.string.retry_label)
            val buttonNegative = getString(R.string.exit_label)

            val dialog =
                    NetworkDialogFragment.newInstance(title, description, buttonPositive, buttonNegative, true, {
                        // The tapped dialog goes first, so that the next one keeps the shared listeners.
                        FragmentManager.findFragment<NetworkDialogFragment>(it).dismiss()
                        // dismiss only queues the removal; running it now lets the old dialog's
                        // onDestroy clear the shared listeners before checkNetworkConnection
                        // stores new ones.
                        supportFragmentManager.executePendingTransactions()
                        checkNetworkConnection()
                    }/* Retry */)
            dialog.show(supportFragmentManager, NetworkDialogFragment.TAG)
        }
    }

    override fun onNoUpdate() {
        // Inside apply, intent resolves to the activity's launch intent, so its extras are copied
        // and data sent to the splash screen reaches MainActivity.
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtras(intent)
        }
        startActivity(intent)
    }


    private fun hasNetwork(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network must offer internet, be validated and run over Wi-Fi or
        // cellular; a validated Ethernet network therefore counts as no network, and missing
        // capabilities give false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.run {
                when {
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || hasTransport(
                                NetworkCapabilities.TRANSPORT_CELLULAR
                        )
                    }
                    else -> false
                }
            } ?: false
        } else
            connectivityManager.activeNetworkInfo?.run {
                // Older releases only ask whether the active network is connected or connecting,
                // so a network that is still connecting passes; no active network gives false.
                return@run this.isConnectedOrConnecting
            } ?: false
    }

}
