/*
 * Opens an external map at the current item's location when clicked, using the given title for the
 * map.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.lets

class ShowMapClickListener(
    private val btnText: String,
    private val mapTitle: String,
    private val fragment: MpItemDetailFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // lets runs the block only when both coordinates are non-null, so for an item without a
        // location the click does nothing.
        lets(
            fragment.item?.location?.latitude,
            fragment.item?.location?.longitude
        ) { lat, lng ->
            fragment.startActivity(
                IntentUtils.showOnMap(
                    lat, lng, mapTitle
                )
            )
        }
    }
}
