/*
 * Runs a one-screen browser in a WebView that opens either a bundled new-tab page or a web URL
 * taken from the launch intent. onCreate sets up the view and the CursorLayout protocol, then
 * loads a page. onPause always resets to the home page, and onResume does so only when the
 * protocol is NONE; both then clear history, form data and cache. A back key release shows or
 * hides a bottom menu whose buttons call the public on...Select handlers. search turns typed text
 * into a URL or a search query, and the isDisableBottomMenu flag keeps that menu hidden.
 */
package com.calmetra.app.incognito.ui

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatDelegate
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout

import com.calmetra.app.incognito.R
import com.calmetra.app.incognito.model.JSInterface
import com.calmetra.app.incognito.ui.CursorLayout.ViewProtocol

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class MainActivity : Activity() {

    /**
     * Page scripts reach this object under the name "Incognito", registered in onCreate.
     */
    private val jsInterface = JSInterface(this)
    private val homeUrl = "file:///android_asset/pages/new-tab.html"
    private val aboutUrl = "file:///android_asset/pages/about.html"
    /**
     * Prefix that setBrowserProtocol looks for and intentUrl strips from deep-link data.
     */
    private val incognitoProtocol = "incognito://"
    private var isDisableBottomMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        with(findViewById<IncognitoView>(R.id.incognitoWebView)) {
            webViewClient = WebViewClient()
            setBackgroundColor(Color.BLACK)
            addJavascriptInterface(jsInterface, "Incognito")
        }

        setBrowserProtocol()

        val url = intentUrl()

        if (url.isNotEmpty()) {
            findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(url)
        } else {
            findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(homeUrl)
        }
    }

    override fun onPause() {
        // The menu is hidden and the home page loaded before clearing, so the cleared view no
        // longer shows the session's page.
        findViewById<LinearLayout>(R.id.bottomMenu).visibility = View.INVISIBLE
        findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(homeUrl)
        clearAll()
        super.onPause()
    }

    override fun onResume() {
        // The reset runs only when the protocol is NONE, and setBrowserProtocol itself only ever
        // assigns the two INCOGNITO values.
        if(findViewById<CursorLayout>(R.id.browser).viewProtocol == ViewProtocol.NONE) {
            findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(homeUrl)
            clearAll()
        }
        super.onResume()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A back release is consumed here by returning toggleMenu's true, so it is not passed on
        // to super; the back press (ACTION_DOWN) still goes to super.
        return if (isBackPressed(event)) {
            toggleMenu(findViewById<LinearLayout>(R.id.bottomMenu).visibility)
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    private fun intentUrl(): String {
        val url = intent.data

        return url?.let {
            val target = url.toString().replace(incognitoProtocol, "")
            if (isWebScheme(target)) target else ""
        } ?: ""
    }

    private fun isWebScheme(url: String): Boolean {
        // Text with no scheme, such as "example.com", counts as web.
        val scheme = Uri.parse(url).scheme?.toLowerCase() ?: return true
        return scheme == "http" || scheme == "https"
    }

    private fun setBrowserProtocol() {
        findViewById<CursorLayout>(R.id.browser).viewProtocol =
                if (intent.data != null && intent.data.toString().contains(incognitoProtocol)) {
                    ViewProtocol.INCOGNITODEEPLINK
                } else {
                    ViewProtocol.INCOGNITOHTTP
                }
    }

    private fun clearAll() {
        findViewById<IncognitoView>(R.id.incognitoWebView).clearHistory()
        findViewById<IncognitoView>(R.id.incognitoWebView).clearFormData()
        findViewById<IncognitoView>(R.id.incognitoWebView).clearCache(true)
    }

    // A null event also counts as a back press.
    private fun isBackPressed(event: KeyEvent?): Boolean {
        return event == null || (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
    }

    private fun toggleMenu(visibility: Int): Boolean {
        // The menu becomes visible only when it is INVISIBLE and not disabled. VISIBLE or GONE
        // both lead to INVISIBLE.
        findViewById<LinearLayout>(R.id.bottomMenu).visibility = if (visibility == View.INVISIBLE && !isDisableBottomMenu) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // Focusing navBack puts key navigation inside the menu that just opened.
        if (findViewById<LinearLayout>(R.id.bottomMenu).visibility == View.VISIBLE) {
            findViewById<ImageButton>(R.id.navBack).requestFocus()
        }

        return true
    }

    fun onNavBackSelect(view: View) {
        findViewById<IncognitoView>(R.id.incognitoWebView).goBack()
    }

    fun onNavForwardSelect(view: View) {
        findViewById<IncognitoView>(R.id.incognitoWebView).goForward()
    }

    fun onRefreshSelect(view: View) {
        findViewById<IncognitoView>(R.id.incognitoWebView).reload()
    }

    fun onHomeSelect(view: View) {
        findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(homeUrl)
        toggleMenu(findViewById<LinearLayout>(R.id.bottomMenu).visibility)
    }

    fun onTerminateSelect(view: View) {
        finish()
    }

    fun onAboutSelect(view: View) {
        findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(aboutUrl)
        toggleMenu(findViewById<LinearLayout>(R.id.bottomMenu).visibility)
    }

    fun search(searchText: String) {
        // Trimming drops every character up to and including a space, control characters too.
        val url = searchText.trim { it <= ' ' }

        if (isUrl(url)) {
            var newUrl = url
            if (!newUrl.contains("://")) {
                newUrl = "http://$newUrl"
            }
            navigate(newUrl)
        } else {
            // The original, untrimmed text is what gets encoded.
            navigate(queryUrl(searchText))
        }
    }

    private fun isUrl(urlString: String): Boolean {
        return (Patterns.WEB_URL.matcher(urlString).matches()
                || urlString.startsWith("http://")
                || urlString.startsWith("https://"))
    }

    private fun queryUrl(query: String): String {
        // If UTF-8 is unsupported, an empty string is returned and navigate receives it.
        val encodedQuery = try {
            URLEncoder.encode(query, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return ""
        }

        // The encoded query fills the placeholder in the google_search_url string resource.
        return getString(R.string.google_search_url, encodedQuery)
    }

    private fun navigate(url: String) {
        findViewById<IncognitoView>(R.id.incognitoWebView).loadUrl(url)
    }

    fun disableBottomMenu() {
        isDisableBottomMenu = true
    }

    fun enableBottomMenu() {
        isDisableBottomMenu = false
    }
}
