/*
 * Keeps the running Application in a static field, so code without a Context can reach it through
 * getInstance or getContext. Both return null until onCreate has run.
 */
package com.aldedex.ralnerel

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {

    override fun onCreate() {
        instance = this
        super.onCreate()
    }

    companion object {

        private var instance: Application? = null

        private fun setInstance(application: Application) {
            instance = application
        }

        fun getInstance(): Application? {
            return instance
        }

        fun getContext(): Context? {
            return getInstance()
        }
    }
}
