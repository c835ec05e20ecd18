/*
 * Robolectric tests for the WebViewClient that WebViewFragment installs, calling its callbacks
 * directly with hand-built requests, errors and SSL data. They cover which load errors replace the
 * page with NetworkErrorFragment and which only show a snackbar, and the retry path back to a
 * WebViewFragment. They also check that SSL errors proceed only for a certificate matching a
 * bundled raw resource, and that mailto links become a chooser for a mail app. The client is read
 * from the current WebView's shadow on each use, since retry creates a new fragment and WebView.
 */
package app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import app.web.fragment.NetworkErrorFragment
import app.web.fragment.WebViewFragment

import com.acronis.tea.R

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView get() = activity.findViewById<WebView>(R.id.web_view)
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    /**
     * Only the URL and the main-frame flag vary between calls; the other members return fixed
     * values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports an error for the start URL, then drains the main looper so queued work such as
     * fragment transactions runs before the assertions.
     */
    private fun fail(code: Int, mainFrame: Boolean = true) {
        client.onReceivedError(webView, request("https://localhost/", mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "Failed $code"
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(android.R.id.content)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun loadErrorsOpenTheErrorPageOrShowASnackbar() {
        // An unknown error on the main frame keeps the page and shows the error description in a
        // snackbar; "Failed -1" comes from getDescription above with code -1.
        fail(WebViewClient.ERROR_UNKNOWN)
        assertTrue(shown() is WebViewFragment)
        assertEquals("Failed -1", text(com.google.android.material.R.id.snackbar_text))
        // A failed image or script leaves the page that loaded.
        fail(WebViewClient.ERROR_TIMEOUT, mainFrame = false)
        assertTrue(shown() is WebViewFragment)

        // A timeout on the main frame opens the error page with the page error text, not the
        // network one.
        fail(WebViewClient.ERROR_TIMEOUT)
        assertTrue(shown() is NetworkErrorFragment)
        assertEquals(activity.getString(R.string.page_error), text(R.id.message))

        // Retry replaces the error page with a new WebViewFragment for the same URL; idling lets
        // the replace commit before the check.
        activity.findViewById<Button>(R.id.retry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is WebViewFragment)
        assertEquals("https://localhost/", shadowOf(webView).lastLoadedUrl)

        // A host lookup failure picks the network error message.
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertTrue(shown() is NetworkErrorFragment)
        assertEquals(activity.getString(R.string.network_error), text(R.id.message))
    }

    @Test
    fun sslErrorProceedsOnlyForTheBundledCertificate() {
        val factory = CertificateFactory.getInstance("X.509")
        // Parses a DER stream into an X.509 certificate and reports it as untrusted for the start
        // URL. The handler records whichever of proceed or cancel the client calls.
        fun answer(stream: java.io.InputStream): String {
            val certificate = SslCertificate(factory.generateCertificate(stream) as X509Certificate)
            val answers = mutableListOf<String>()
            client.onReceivedSslError(webView, object : SslErrorHandler() {
                override fun proceed() { answers += "proceed" }
                override fun cancel() { answers += "cancel" }
            }, SslError(SslError.SSL_UNTRUSTED, certificate, "https://localhost/"))
            // first() throws if the client called neither, so an unanswered error also fails the
            // test.
            return answers.first()
        }
        // The certificate read from the raw resource is the one the client accepts.
        assertEquals("proceed", answer(activity.resources.openRawResource(R.raw.cyberfit_health)))
        // Another self-signed localhost certificate: the same names, other bytes.
        assertEquals("cancel", answer(javaClass.getResourceAsStream("/other_localhost.der")!!))
    }

    @Test
    fun mailtoGoesToAMailAppAndIsAlwaysConsumed() {
        // Two recipients separated by ';', plus cc, bcc, a percent-encoded subject and a body, so
        // each part must land in its own extra.
        val url = "mailto:a@x;b@y?bcc=d@x&cc=c@x&subject=Hi%20there&body=T"
        // With no app resolving the mailto SENDTO intent, the link is still consumed and only a
        // toast is shown.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        assertEquals("No email client found.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registering a resolver for this intent makes the package manager report a mail app.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail" } })
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        // The SENDTO intent arrives wrapped in a chooser and is read back from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("a@x", "b@y"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("c@x"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertArrayEquals(arrayOf("d@x"), mail.getStringArrayExtra(Intent.EXTRA_BCC))
        // The encoded space in the subject is decoded to a real space.
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("T", mail.getStringExtra(Intent.EXTRA_TEXT))
        // A "%" that starts no escape is kept as written.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@x?subject=100%&body=5%")))
        val raw = shadowOf(activity).nextStartedActivity
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("100%", raw.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("5%", raw.getStringExtra(Intent.EXTRA_TEXT))

        // Ordinary https URLs are not overridden, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/")))
    }
}
