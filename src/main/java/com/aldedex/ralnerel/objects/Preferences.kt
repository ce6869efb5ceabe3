package com.aldedex.ralnerel.objects

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences module consists of a few functions to work with Shared Preferences
 */

object Preferences {
    /**
     * Function to get SharedPreferences
     */
    fun Context.customPreference(name: String): SharedPreferences =
        getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Constants for use in application
     */
    val LOAD_URL: String = "loadUrl"

    /**
     * Extension functions for save/get the dynamic link
     */
    private inline fun SharedPreferences.editPreferences(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        // apply() writes to disk in the background, but reads made right after already see the new
        // value.
        editor.apply()
    }

    /**
     * Reads give an empty string, not null, when no link has been stored.
     */
    var SharedPreferences.dynamicLink
        get() = getString(LOAD_URL, "")
        set(value) {
            editPreferences {
                it.putString(LOAD_URL, value)
            }
        }
}
