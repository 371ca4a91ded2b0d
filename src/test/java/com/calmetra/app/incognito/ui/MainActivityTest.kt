/*
 * Robolectric tests that drive MainActivity through intents, back-key events, the JavaScript
 * bridge and menu clicks. They check outcomes through the shadow WebView's recorded loads and
 * calls and through the menu's visibility. Each test builds a fresh activity with launch.
 */
package com.calmetra.app.incognito.ui

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

import com.calmetra.app.incognito.R
import com.calmetra.app.incognito.model.JSInterface
import com.calmetra.app.incognito.ui.CursorLayout.ViewProtocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "file:///android_asset/pages/new-tab.html"

    /**
     * Fails early unless the intent resolves to MainActivity through the manifest; the default is
     * the launcher intent, and setup runs the activity through create, start and resume.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) = run {
        assertEquals(MainActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The shadow records the last loaded URL and counts back, forward, reload and clear calls.
     */
    private fun MainActivity.web() = shadowOf(findViewById<IncognitoView>(R.id.incognitoWebView))
    private fun MainActivity.menuShown() = findViewById<View>(R.id.bottomMenu).visibility == View.VISIBLE
    /**
     * Defaults to key up, because a key down alone leaves the menu hidden.
     */
    private fun MainActivity.back(action: Int = KeyEvent.ACTION_UP) = dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))

    @Test
    fun startOpensNewTabPageOrLinkHandedIn() {
        // Each case is the incoming link (null means a launcher start), the URL expected to load
        // and the expected protocol. A file URL inside the incognito scheme loads the home page
        // instead but keeps the deep-link protocol.
        for ((link, url, protocol) in listOf(
                Triple(null, home, ViewProtocol.INCOGNITOHTTP),
                Triple("incognito://https://example.com", "https://example.com", ViewProtocol.INCOGNITODEEPLINK),
                Triple("http://example.com/a", "http://example.com/a", ViewProtocol.INCOGNITOHTTP),
                Triple("incognito://file:///sdcard/x", home, ViewProtocol.INCOGNITODEEPLINK))) {
            val activity = (link?.let { launch(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } ?: launch()).get()
            assertEquals(url, activity.web().lastLoadedUrl)
            assertEquals(protocol, activity.findViewById<CursorLayout>(R.id.browser).viewProtocol)
        }
        // Opening the asset proves the home page exists in the packaged assets.
        RuntimeEnvironment.getApplication().assets.open("pages/new-tab.html").close()
    }

    @Test
    fun newTabPageSearchesOrGoes() {
        val activity = launch().get()
        // Fetches the bridge object registered under the name "Incognito".
        val page = activity.web().getJavascriptInterface("Incognito") as JSInterface
        assertTrue(activity.findViewById<IncognitoView>(R.id.incognitoWebView).settings.javaScriptEnabled)
        // A bare host gets an http prefix, a full URL loads unchanged, and other text becomes a
        // form-encoded search query, so "cats & dogs" becomes cats+%26+dogs.
        for ((text, url) in listOf("example.com" to "http://example.com", "https://example.org/A" to "https://example.org/A",
                "cats & dogs" to "https://www.google.com/search?q=cats+%26+dogs")) {
            page.search(text)
            assertEquals(url, activity.web().lastLoadedUrl)
        }
        // While the menu is disabled, back key up leaves it hidden; once it is re-enabled, the
        // same key shows it.
        page.disableBottomMenu()
        activity.back()
        assertFalse(activity.menuShown())
        page.enableBottomMenu()
        activity.back()
        assertTrue(activity.menuShown())
    }

    @Test
    fun backKeyUpShowsMenuWhoseButtonsAct() {
        val activity = launch().get()
        val web = activity.web()
        // Key down does nothing; the first key up shows the menu with focus on navBack, and the
        // second hides it.
        activity.back(KeyEvent.ACTION_DOWN)
        assertFalse(activity.menuShown())
        activity.back()
        assertTrue(activity.menuShown() && activity.findViewById<View>(R.id.navBack).isFocused)
        activity.back()
        assertFalse(activity.menuShown())
        val buttons = activity.findViewById<LinearLayout>(R.id.bottomMenu).run { List(childCount, this::getChildAt) }
        // Pushes two history entries before the first three buttons are clicked, which the test
        // expects to be back, forward and reload, each called once.
        repeat(2) { web.pushEntryToHistory(home) }
        buttons.take(3).forEach { it.performClick() }
        assertEquals(listOf(1, 1, 1), listOf(web.goBackInvocations, web.goForwardInvocations, web.reloadInvocations))
        // The menu is reopened before each click; button 4 loads the about page, button 3 loads
        // home, and each click hides the menu.
        for ((button, url) in listOf(buttons[4] to "file:///android_asset/pages/about.html", buttons[3] to home)) {
            activity.back()
            button.performClick()
            assertEquals(url, web.lastLoadedUrl)
            assertFalse(activity.menuShown())
        }
        activity.assets.open("pages/about.html").close()
        // The last button finishes the activity.
        buttons[5].performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingWipesEverything() {
        // Keeps the controller so the test can pause the activity.
        val controller = launch()
        val activity = controller.get()
        activity.search("example.com")
        activity.back()
        controller.pause()
        val web = activity.web()
        assertFalse(activity.menuShown())
        // Pausing is expected to reload the home page and clear history, form data and cache.
        assertTrue(web.lastLoadedUrl == home && web.wasClearHistoryCalled() && web.wasClearFormDataCalled() && web.wasClearCacheCalled())
    }
}
