package cz.jalmevel.cityguide

import android.widget.AbsSpinner
import android.widget.SpinnerAdapter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAdapterView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Android tells a spinner's listener of setSelection from the next layout; Robolectric's own shadow calls
 * it at once, which inside a list's layout (a recycled picker row) lets the listener update the list mid-layout.
 */
@Implements(AbsSpinner::class)
class ShadowSpinnerSelection : ShadowAdapterView<SpinnerAdapter>() {
    @RealObject
    lateinit var spinner: AbsSpinner

    @Implementation
    protected fun setSelection(position: Int) = reflector(Real::class.java, spinner).setSelection(position)

    @ForType(AbsSpinner::class)
    interface Real {
        @Direct
        fun setSelection(position: Int)
    }
}
