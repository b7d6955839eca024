/*
 * Click handler that runs the supplied callback and then reveals a floating action button.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.jvm.internal.Ref

class AddFabClickListener(
    private val clickFunc: () -> Unit, private val fab: Ref.ObjectRef<FloatingActionButton>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        clickFunc()
        // The button is read from the reference only at click time, so the caller may assign it
        // after building this listener.
        fab?.element?.visibility = View.VISIBLE
    }

}
