/*
 * Static helpers that check that every requested runtime permission is granted, turn a relative
 * path into a full URL based on the app's site string, and read one cookie value from the WebView
 * cookie store.
 */
package com.aldedex.ralnerel.utils

import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import com.aldedex.ralnerel.R

class Utils {
    companion object {
        /**
         * An empty permission list yields true.
         */
        fun hasPermissions(context: Context, vararg permissions: String): Boolean = permissions.all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        fun getFullUrl(context: Context, url: String): String {
            return if (URLUtil.isValidUrl(url)) {
                addHttpsToUrl(url)
            } else {
                // A path such as "news/1" becomes the site string plus "/news/1", then gets a
                // scheme if it lacks one.
                addHttpsToUrl(context.getString(R.string.ralnerel_website) + "/" + url)
            }
        }

        private fun addHttpsToUrl(url: String): String {
            // An explicit http URL stays as it is.
            return if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url))
                "https://$url"
            else
                url
        }

        // Returns the value of the last cookie for the site whose entry contains the given name.
        fun getCookie(siteName: String, cookieName: String): String {
            // This is returned when there are no cookies or no entry matches.
            var result: String = ""
            val cm = CookieManager.getInstance()
            val cookies: String? = cm.getCookie(siteName)
            if (cookies != null) {
                val cookieList: Array<String> = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (cookie in cookieList) {
                    if (cookie.contains(cookieName)) {
                        // The limit of two keeps any later '=' inside the value.
                        val nameAndValue: Array<String> = cookie.split("=".toRegex(), 2).toTypedArray()
                        result = nameAndValue[1]
                    }
                }
            }
            return result
        }
    }
}
