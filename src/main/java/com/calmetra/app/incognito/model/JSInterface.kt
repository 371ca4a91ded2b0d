/*
 * Bridges page JavaScript to the activity: each annotated method may be called off the UI thread,
 * so it reposts the call onto the UI thread, where views can be touched.
 */
package com.calmetra.app.incognito.model

import android.webkit.JavascriptInterface

import com.calmetra.app.incognito.ui.MainActivity

class JSInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun search(text: String) {
        activity.runOnUiThread { activity.search(text) }
    }

    @JavascriptInterface
    fun disableBottomMenu() {
        activity.runOnUiThread { activity.disableBottomMenu() }
    }

    @JavascriptInterface
    fun enableBottomMenu() {
        activity.runOnUiThread { activity.enableBottomMenu() }
    }
}
