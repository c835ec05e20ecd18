/*
 * Robolectric tests that drive MainActivity and check the WebViewFragment it shows. They cover the
 * start URL and web settings, the toolbar title, the progress bar and navigation icon, back
 * handling, and history restore after recreation. Each test gets a new activity set up when the
 * test class is instantiated. Views are read through getters so they resolve against the current
 * view tree, and WebView state is driven through its Robolectric shadow.
 */
package app

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import app.web.fragment.WebViewFragment

import com.acronis.tea.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create, start, post-create, resume and visible, so the fragment and its views
     * exist before any test body.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.web_view)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    private val progressBar get() = activity.findViewById<ProgressBar>(R.id.toolbar_progress)

    /**
     * Pushes each URL onto the shadow's history in order, so the last one becomes the current
     * entry.
     */
    private fun visit(vararg urls: String) = urls.forEach(shadowOf(webView)::pushEntryToHistory)

    /**
     * Returns the resource id the navigation icon drawable was created from, so it can be compared
     * to R.drawable ids.
     */
    private fun navigationIcon() = shadowOf(toolbar.navigationIcon).createdFromResId

    @Test
    fun startLoadsTheStartUrlAndShowsTheNameThenThePageTitle() {
        val shadow = shadowOf(webView)
        assertTrue(activity.supportFragmentManager.findFragmentById(android.R.id.content)
                is WebViewFragment)
        assertEquals("https://localhost/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        // Before any title arrives, the toolbar shows the name passed to newInstance.
        assertEquals("Web", toolbar.title)

        shadow.webChromeClient.onReceivedTitle(webView, "Page")
        assertEquals("Page", toolbar.title)

        assertTrue(shadow.wasOnResumeCalled())
        // Driving the controller to destroy checks that pause and destroy reach the WebView.
        controller.pause().stop().destroy()
        assertTrue(shadow.wasOnPauseCalled())
        assertTrue(shadow.wasDestroyCalled())
    }

    @Test
    fun progressShowsTheBarWithTheCloseIconAndBackStopsTheLoad() {
        val chrome = shadowOf(webView).webChromeClient
        // Mid-load, the bar shows the value and the navigation icon switches to close.
        chrome.onProgressChanged(webView, 50)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(50, progressBar.progress)
        assertEquals(R.drawable.ic_close_24px, navigationIcon())

        // Back during a load stops the load and hides the bar instead of leaving the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, progressBar.visibility)
        assertFalse(activity.isFinishing)

        // At 0 the icon is already back to the arrow; at 100 the bar is hidden as well.
        chrome.onProgressChanged(webView, 0)
        assertEquals(R.drawable.ic_back_24px, navigationIcon())
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(R.drawable.ic_back_24px, navigationIcon())
    }

    @Test
    fun backGoesBackInTheHistoryThenClosesTheActivity() {
        visit("https://localhost/", "https://localhost/next")
        // With two history entries, back steps the WebView back once instead of finishing.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // Progress 100 ends the loading state. The first ImageButton child of the toolbar is taken
        // as the navigation button, and clicking it then finishes the activity.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        (0 until toolbar.childCount).map(toolbar::getChildAt)
                .first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheHistoryInsteadOfLoadingTheStartUrl() {
        visit("https://localhost/", "https://localhost/next")
        // Recreation passes saved state to onCreate, so MainActivity adds no new fragment and the
        // restored one must rebuild the WebView history.
        controller.recreate()
        val restored = controller.get().findViewById<WebView>(R.id.web_view)
        assertEquals("https://localhost/next", restored.url)
        assertTrue(restored.canGoBack())
        // The last loaded URL is the restored entry, not the start URL.
        assertEquals("https://localhost/next", shadowOf(restored).lastLoadedUrl)
    }
}
