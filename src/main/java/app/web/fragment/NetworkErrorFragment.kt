/*
 * Shows an error message and a retry button. A flag in its arguments picks the message, and retry
 * asks the hosting activity to replace this page with a new WebViewFragment for the URL in the
 * same arguments. Both argument values are read lazily, once, on first use.
 */
package app.web.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.web.FragmentHost

import com.acronis.tea.R

/** The error page that WebViewFragment opens when a page cannot be loaded. */
class NetworkErrorFragment : Fragment() {

    private val urlProvider by lazy { arguments?.getString(WebViewFragment.EXTRA_URL) ?: "" }
    /**
     * Missing arguments or a missing key give false, which selects the page error text.
     */
    private val isNetworkError by lazy {
        arguments?.getBoolean(WebViewFragment.EXTRA_IS_NETWORK_ERROR) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_network_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.message).setText(
                if (isNetworkError) R.string.network_error else R.string.page_error)
        // Retries the same URL in a new WebViewFragment.
        view.findViewById<Button>(R.id.retry).setOnClickListener {
            (activity as? FragmentHost)?.showFragment(WebViewFragment.newInstance(url = urlProvider))
        }
    }
}
