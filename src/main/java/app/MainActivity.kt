/*
 * Hosts one fragment at a time in the window's content area, starting with a WebViewFragment built
 * from the app name and start URL resources. Fragments call back through FragmentHost to swap what
 * is shown and through ViewUpdater to rebuild the options menu. Back presses reach the shown
 * fragment first.
 */
package app

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import app.view.ViewUpdater
import app.web.BackPressHandler
import app.web.FragmentHost
import app.web.fragment.WebViewFragment

import com.acronis.tea.R

class MainActivity : AppCompatActivity(), FragmentHost, ViewUpdater {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the shown fragment.
        if (savedInstanceState == null) {
            showFragment(WebViewFragment.newInstance(getString(R.string.app_name),
                    getString(R.string.start_url)))
        }
    }

    override fun showFragment(fragment: Fragment) {
        // Nothing is added to the back stack, so back never returns to an earlier fragment.
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit()
    }

    override fun update() = invalidateOptionsMenu()

    override fun onBackPressed() {
        val handler = supportFragmentManager.findFragmentById(android.R.id.content)
        // A fragment that is not a BackPressHandler, or that returns false, falls through to the
        // default back handling.
        if ((handler as? BackPressHandler)?.handleBackPress() != true) {
            super.onBackPressed()
        }
    }
}
