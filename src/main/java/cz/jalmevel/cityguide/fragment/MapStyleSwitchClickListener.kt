/*
 * On click, moves the map to the next style in a fixed list and disables the button until
 * StyleLoadedListener re-enables it after the style loads.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.maps.Style
import cz.jalmevel.cityguide.c

class MapStyleSwitchClickListener internal constructor(private val button: FloatingActionButton, private val fragment: SectionMapFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val mapBoxMap = fragment.mapBoxMap
        val style = mapBoxMap?.style
        val actualStyleUri = mapBoxMap?.let{ if(style != null) style.uri else null }
        // Matches the current style URI against either field of each entry and takes the last
        // match; -1 means no style is applied.
        val actualPos = c.mapboxStylesToSwitch.indexOfLast { actualStyleUri == it.style || actualStyleUri == it.uri}
        if (actualPos > -1) {
            // Wraps around: with three styles, position 2 moves to 0.
            val nextPos = (actualPos + 1).rem(c.mapboxStylesToSwitch.size)
            val nextStyle = c.mapboxStylesToSwitch[nextPos]

            nextStyle.uri?.let {uri ->
                fragment.mapBoxMap?.setStyle(Style.Builder().fromUri(uri))
            }
            // An entry with both fields set gets both applied in turn, uri first.
            nextStyle.style?.let {styleUrl ->
                fragment.mapBoxMap?.setStyle(styleUrl)
            }
        }
        button.isEnabled = false
    }
}
