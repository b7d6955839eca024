/*
 * Opens bookings for one item. Each click uses the detail fragment's navigator at click time, so a
 * navigator set after construction still takes effect.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull

internal class BookingClickListener(
    private val fragment: DetailFragment,
    private val item: ItemFull
):View.OnClickListener{

    override fun onClick(v: View?) {
        // A click does nothing while the fragment has no navigator.
        fragment.navigator?.navigateToBookings(item)

    }
}
