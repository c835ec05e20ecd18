/*
 * Hosts a WebView screen that loads a URL passed in its arguments and reports loading progress to
 * the host activity. Setup happens in onViewCreated: it reads pinned certificates from raw
 * resources, wires the toolbar, and installs clients that handle errors, SSL failures, mailto
 * links and progress. The shared progress field links the chrome client to handleBackPress: a
 * positive value means a load can be stopped, and -1 means idle. Page and network failures hand
 * off to NetworkErrorFragment through the FragmentHost activity, and each visible state change
 * calls notifyHost so the activity can refresh.
 */
package app.web.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import app.view.ViewUpdater
import app.web.BackPressHandler
import app.web.FragmentHost

import com.acronis.tea.R
import com.google.android.material.snackbar.Snackbar

import java.io.BufferedInputStream
import java.io.IOException
import java.net.URLDecoder
import java.io.UnsupportedEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

/**
 * Implements BackPressHandler so the host can offer back presses here first, before acting on them
 * itself.
 */
class WebViewFragment : Fragment(), BackPressHandler {

    /**
     * Falls back to an empty string when no URL was passed, so loadUrl always gets a non-null
     * value.
     */
    private val urlProvider by lazy { arguments?.getString(EXTRA_URL) ?: "" }
    /**
     * Throws if arguments or the name are missing; newInstance always stores a name (default ""),
     * so instances it builds pass this check.
     */
    private val titleProvider by lazy { arguments!!.getString(EXTRA_NAME)!! }

    /**
     * -1 means no load in progress; otherwise it holds the last value from onProgressChanged, from
     * 0 to 100.
     */
    private var progress = -1

    /**
     * Raw resources holding the certificates that onReceivedSslError may accept despite an SSL
     * error.
     */
    private val certificateRawIds = intArrayOf(R.raw.cyberfit_health)
    /**
     * Filled in onViewCreated from certificateRawIds; stays empty if parsing fails, which makes
     * every SSL error cancel the load.
     */
    private val certificates = arrayListOf<SslCertificate>()

    // Toolbar
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar

    // WebView and friends
    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_web_view, container, false)

    /**
     * webView is only assigned in onViewCreated, so this relies on the view having been created
     * first.
     */
    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    /**
     * The WebView resumes before the fragment's own resume work, the reverse of onPause.
     */
    override fun onResume() {
        webView.onResume()
        super.onResume()
    }

    /**
     * The saved WebView state is what onViewCreated restores, in place of reloading urlProvider.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // Each certificate is parsed on its own: a bad or non-X.509 resource is only logged
            // and skipped, and the outer catch keeps any other failure from stopping view setup.
            val cf = CertificateFactory.getInstance("X.509")
            certificateRawIds.forEach { rawId ->
                val stream = resources.openRawResource(rawId)
                val certificateInput = BufferedInputStream(stream)
                try {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        val certificate = cf.generateCertificate(certificateInput)
                        if (certificate is X509Certificate) {
                            certificates += SslCertificate(certificate)
                        } else {
                            Log.w("Web", "Wrong Certificate format: $rawId")
                        }
                    } catch (e: CertificateException) {
                        Log.w("Web", "Cannot read certificate: $rawId")
                    }
                } finally {
                    // Both streams are closed even when parsing failed.
                    try {
                        certificateInput.close()
                        stream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        toolbar = view.findViewById(R.id.toolbar)
        progressBar = view.findViewById(R.id.toolbar_progress)
        webView = view.findViewById(R.id.web_view)

        toolbar.title = titleProvider

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // LOAD_CACHE_ELSE_NETWORK serves cached content even when it has expired, and uses the
        // network only when nothing is cached.
        webView.settings.apply {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            javaScriptEnabled = true
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) = Unit

            override fun onReceivedError(view: WebView, request:
                WebResourceRequest, error: WebResourceError) {
                when (error.errorCode) {
                    // Timeouts and connection/IO failures of the page itself open the error page
                    // as a non-network error; only a failed host lookup is reported as a network
                    // error. These failing for a sub-resource leave the page. Any other error just
                    // shows a snackbar.
                    ERROR_TIMEOUT, ERROR_IO, ERROR_CONNECT ->
                        if (request.isForMainFrame) showErrorPage(false)
                    ERROR_HOST_LOOKUP -> if (request.isForMainFrame) showErrorPage(true)
                    else -> this@WebViewFragment.view?.let {
                        Snackbar.make(it, error.description.toString(), Snackbar.LENGTH_LONG).show()
                    }
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler,
                                            error: SslError) {
                // Accepts the error only when the server certificate matches a pinned one: a cheap
                // string comparison first, then every field of the pinned certificate's saved
                // state is checked.
                val errorCert = error.certificate
                val errorBundle = SslCertificate.saveState(errorCert)
                certificates.any {
                    if (TextUtils.equals(errorCert.toString(), it.toString())) {
                        val localBundle = SslCertificate.saveState(it)
                        // For each key in the pinned bundle, byte arrays are compared by content,
                        // because == on arrays compares identity; any other value must be equal,
                        // or absent from the error bundle.
                        val result = localBundle.keySet().all {
                            val localValue = localBundle.get(it)
                            val errorValue = errorBundle.get(it)
                            when {
                                errorValue is ByteArray && localValue is ByteArray ->
                                    Arrays.equals(errorValue, localValue)
                                else -> errorValue == null || errorValue == localValue
                            }
                        }
                        if (result) {
                            handler.proceed()
                            // Stops at the first pinned certificate that matches, so proceed is
                            // called at most once.
                            return@any true
                        }
                    }
                    return@any false
                }.let {
                    // No pinned certificate matched, so the load is cancelled and the error logged
                    // before the default handling runs.
                    if (!it) {
                        handler.cancel()
                        Log.w("Web", "SSL Error " + error.primaryError)
                        super.onReceivedSslError(view, handler, error)
                    }
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url: String = request.url.toString()
                return if (url.startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:")
                    }
                    val email = url.split("[:?]".toRegex())[1].takeIf { it.isNotEmpty() }
                    if (!email.isNullOrEmpty()) {
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, email.split(";").toTypedArray())
                    }

                    // Add CC tag (only a "cc=" parameter, not the tail of "bcc=")
                    val ccRegex = "(?<=[?&])cc=".toRegex()
                    if (url.contains(ccRegex)) {
                        val cc = url.split(ccRegex)[1].takeIf { it.isNotEmpty() }
                        if (!cc.isNullOrEmpty()) {
                            emailIntent.putExtra(
                                Intent.EXTRA_CC,
                                cc.split("&")[0].split(";").toTypedArray()
                            )
                        }
                    }

                    // Add BCC tag
                    if (url.contains("bcc=")) {
                        // Takes the text after the first "bcc=", up to the next '&', split on ';'.
                        val bcc = url.split("bcc=")[1].takeIf { it.isNotEmpty() }
                        if (!bcc.isNullOrEmpty()) {
                            emailIntent.putExtra(
                                Intent.EXTRA_BCC,
                                bcc.split("&")[0].split(";").toTypedArray()
                            )
                        }
                    }

                    // Add subject
                    if (url.contains("subject=")) {
                        var subject = url.split("subject=")[1].takeIf { it.isNotEmpty() }
                        if (!subject.isNullOrEmpty()) {
                            subject = subject.split("&")[0]
                            try {
                                // In the example, "Hi%20there" becomes "Hi there"; URLDecoder also
                                // turns '+' into a space.
                                subject = URLDecoder.decode(subject, "UTF-8")
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            } catch (e: IllegalArgumentException) {
                                // A "%" that starts no escape: the text is kept as written.
                                e.printStackTrace()
                            }
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        }
                    }

                    // Add body
                    if (url.contains("body=")) {
                        // Parsed the same way as the subject: cut at the next '&', then
                        // URL-decoded.
                        var text = url.split("body=")[1].takeIf { it.isNotEmpty() }
                        if (!text.isNullOrEmpty()) {
                            text = text.split("&")[0]
                            try {
                                text = URLDecoder.decode(text, "UTF-8")
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            } catch (e: IllegalArgumentException) {
                                // A "%" that starts no escape: the text is kept as written.
                                e.printStackTrace()
                            }
                            emailIntent.putExtra(Intent.EXTRA_TEXT, text)
                        }
                    }

                    // Finally send the mail intent...
                    if (!email.isNullOrEmpty()) {
                        val openInChooser = Intent.createChooser(emailIntent, "")
                        // Queries with the bare SENDTO intent rather than the chooser, so the
                        // check is whether any app handles mailto; otherwise a toast is shown.
                        if (requireContext().packageManager.queryIntentActivities(
                                        emailIntent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()) {
                            startActivity(openInChooser)
                        } else {
                            Toast.makeText(requireContext(), "No email client found.",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                    true
                } else {
                    // Any other scheme follows the default behaviour, and the WebView loads it.
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // The back icon shows while idle (0 or 100) and the close icon while loading, matching
            // handleBackPress: at 40 a press stops the load, while at 0 it navigates the history.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress = newProgress
                progressBar.visibility = View.VISIBLE
                progressBar.progress = newProgress
                toolbar.setNavigationIcon(
                        if (progress == 0 || progress == 100) R.drawable.ic_back_24px
                        else R.drawable.ic_close_24px)
                notifyHost()
                // At 100 the bar is hidden and the host notified again, then progress goes back to
                // -1 so a later back press walks the history.
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                    notifyHost()
                    progress = -1
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The page title replaces the one taken from the arguments.
                toolbar.title = title
            }

            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                super.onReceivedIcon(view, icon)
            }

        }

        // A fresh screen loads the URL; a recreated one restores the history and page that
        // onSaveInstanceState saved.
        if (savedInstanceState == null) {
            webView.loadUrl(urlProvider)
        } else {
            webView.restoreState(savedInstanceState)
        }
        notifyHost()
    }

    /**
     * Returns true when the press was used to stop a load or go back in history, and false when
     * the host should handle it.
     */
    override fun handleBackPress(): Boolean {
        // Progress 0 is not treated as loading here, so that case falls through to history
        // navigation.
        if (progress > 0) {
            webView.stopLoading()
            progress = -1
            progressBar.visibility = View.GONE
            notifyHost()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            return false
        }
        return true
    }

    /**
     * Does nothing unless the activity implements ViewUpdater.
     */
    fun notifyHost() {
        (activity as? ViewUpdater)?.update()
    }

    /**
     * Does nothing unless the activity implements FragmentHost; the error fragment gets the same
     * URL and whether the cause was a failed host lookup.
     */
    private fun showErrorPage(isNetworkError: Boolean) {
        (activity as? FragmentHost)?.showFragment(
                NetworkErrorFragment().apply {
                    arguments = Bundle().apply {
                        putString(EXTRA_URL, urlProvider)
                        putBoolean(EXTRA_IS_NETWORK_ERROR, isNetworkError)
                    }
                })
    }

    companion object {
        private const val EXTRA_NAME = "EXTRA_NAME"
        /**
         * Public, unlike EXTRA_NAME, because showErrorPage also writes these keys into
         * NetworkErrorFragment's arguments.
         */
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_IS_NETWORK_ERROR = "EXTRA_IS_NETWORK_ERROR"

        /**
         * The name defaults to "" so titleProvider always finds a value; it appears until the page
         * reports its own title.
         */
        fun newInstance(name: String = "", url: String) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_NAME, name)
                putString(EXTRA_URL, url)
            }
        }
    }
}
