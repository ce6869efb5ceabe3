/*
 * Holds a shared, mutable load URL string in a companion object.
 */
package com.aldedex.ralnerel.classes

import android.app.Activity

class Data {

    companion object{
        val activity: Activity? = null
        var loadUrl: String? = null
    }


}
