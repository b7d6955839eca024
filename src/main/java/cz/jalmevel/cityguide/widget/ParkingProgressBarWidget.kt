/*
 * Shows parking availability as a progress bar with a label. A positive value gives the count text
 * in black over the free drawable, while zero or below gives "plno" in white over the full
 * drawable. Once the bar is laid out, a one-shot layout listener raises small values so the bar
 * spans at least the label's width, and fills the bar when value is zero.
 */
package cz.jalmevel.cityguide.widget

import android.view.ViewTreeObserver
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_parking_progress_bar.view.*

class ParkingProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_parking_progress_bar

    var value = 0
    var max = 100
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("value") fun setValue(value: Int) { this.value = value }
    @JvmName("max") fun setMax(value: Int) { max = value }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        holder.itemView.apply {
            if (value > 0) {
                textView.text = "$value z $max volno"
                progressBar.progressDrawable = getETDrawable(appContext, R.drawable.parking_progress_bar_free)
                textView.setTextColor(getETColor(appContext, R.color.black))
            }
            else {
                textView.text = "plno"
                textView.setTextColor(getETColor(appContext, R.color.white))
                progressBar.progressDrawable = getETDrawable(appContext, R.drawable.parking_progress_bar_full)
            }

            progressBar.apply {
                max = this@ParkingProgressBarWidget.max
                progress = value

                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed first so the adjustment runs only once per bind, after the bar
                        // has a measured width.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val textViewWidth = getDp(40f)
                        // This is the share of max that a 40dp label covers along the bar's pixel
                        // width. If it works out to 20 and value is 5, the bar is drawn at 20
                        // while the text still says 5.
                        val minProgress = textViewWidth / progressBar.width * this@ParkingProgressBarWidget.max

                        if (value < minProgress && value != 0) {
                            progressBar.progress = minProgress.toInt()
                        }
                        else if (value == 0) { //plno
                            // Zero free places draws a full bar, to go with the full drawable set
                            // above.
                            progressBar.progress = this@ParkingProgressBarWidget.max
                        }
                    }
                }
                // ViewTreeObserver methods throw on an observer that is no longer alive, hence the
                // check.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.addOnGlobalLayoutListener(listener)
                }
            }
        }
    }
}
