/*
 * Passes each new track path to the fragment, then reruns its logic().
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

class PathObserver(private val listener: StyleLoadedListener) : Observer<String>  {
    override fun onChanged(t: String) {
        listener.fragment.setTrackPath(t)
        listener.fragment.logic()
    }
}
