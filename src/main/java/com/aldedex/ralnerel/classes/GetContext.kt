package com.aldedex.ralnerel.classes

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentActivity

/*
 * The class takes the given activity and saves it to a shared variable
 * */
@SuppressLint("StaticFieldLeak")
class GetContext(activity: FragmentActivity) {
    init {
        // Each new instance replaces the shared activity, so the most recently constructed one
        // wins.
        context = activity
    }

    companion object {
        var context: FragmentActivity? = null
    }
}
