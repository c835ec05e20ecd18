package app.web

import androidx.fragment.app.Fragment

/** The activity that shows the fragments that a fragment opens. */
interface FragmentHost {
    fun showFragment(fragment: Fragment)
}
