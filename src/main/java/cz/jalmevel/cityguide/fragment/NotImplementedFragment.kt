/*
 * Builds a fixed screen of widgets: an image scaled to the display width, spacing, and a header
 * line of text. The title is set in onCreate, before prepareNavigation passes it to the
 * MainActivity toolbar with a back button.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class NotImplementedFragment: SectionWidgetFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionTitle = appContext.getString(R.string.not_implemented_fragment_title)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {

        val widgets = MyDynamicWidgetListModel()

        // Scales against a 320 px-wide baseline. For example, a 1080 px display gives a scale of
        // 3.375, so the image height is 162 × 3.375 = 546.75, which toInt truncates to 546 px.
        val scale = DisplayUtils.getDisplayWidthPx().toFloat() / 320

        val imageHeight = 162 * scale

        widgets.add(W.imageWidget().apply {
            drawableRes = R.drawable.not_implemented
            // FIT_CENTER keeps the drawable's aspect ratio inside the computed height.
            scaleType = ImageView.ScaleType.FIT_CENTER
            heightPx = imageHeight.toInt()
        })

        widgets.add(SpaceWidget().apply {
            8.getDp()
        })

        widgets.add(W.detailHeaderWidget(appContext.getString(R.string.not_implemented_kutils)))

        widgets.add(SpaceWidget().apply {
            8.getDp()
        })


        w.adapter?.updateData(widgets)
    }

    companion object {
        fun newInstance() = NotImplementedFragment()
    }
}
