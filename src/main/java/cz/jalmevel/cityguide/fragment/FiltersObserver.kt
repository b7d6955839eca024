/*
 * Watches the filter map; each change only prints an empty line to standard output.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Option

object FiltersObserver : Observer<HashMap<Option, Boolean>> {
    override fun onChanged(t: HashMap<Option, Boolean>) {
        println()
    }
}
