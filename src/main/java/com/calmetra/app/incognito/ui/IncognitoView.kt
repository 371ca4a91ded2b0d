/*
 * WebView that enables JavaScript at construction, so page scripts and bridge calls work without
 * further setup.
 */
package com.calmetra.app.incognito.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class IncognitoView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    init {
        settings.javaScriptEnabled = true
    }
}
