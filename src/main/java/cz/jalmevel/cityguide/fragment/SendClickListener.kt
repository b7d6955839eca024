/*
 * Forwards every view click to the given send function.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

internal class SendClickListener(val send: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        send.invoke()
    }

}
