/*
 * Turns a click into the activity's back press; nothing happens when no activity was given.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity

class BackClickListener(private val activity: FragmentActivity?) : View.OnClickListener {
  override fun onClick(v: View?) {
    activity?.onBackPressed()
  }
}
