/*
 * Builds the About screen as a list of widgets: a logo scaled to the display width, a header, and
 * body text with the contact email inserted. onCreate sets the section title, which
 * prepareNavigation shows in the toolbar with a back button while bottom navigation is turned off.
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
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class AboutFragment : SectionWidgetFragment(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.about_application)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        val data = MyDynamicWidgetListModel()

        val bannerWidth = DisplayUtils.displayWidthPx
        // Scales a 320-wide design to the screen: on a 1080 px display the factor is 3.375, so the
        // logo height is 162 × 3.375 = 546.75, truncated to 546 px.
        val factor = bannerWidth.toFloat() / 320f
        val logoHeight = 162f * factor
        val logoWidget = W.imageWidget().apply {
            drawableRes = R.drawable.about_logo
            // FIT_CENTER keeps the logo's aspect ratio inside that computed height.
            scaleType = ImageView.ScaleType.FIT_CENTER
            heightPx = logoHeight.toInt()
        }
        data.add(logoWidget)

        val space1 = SpaceWidget().apply {
            8.getDp()
        }
        data.add(space1)

        data.add(W.detailHeaderWidget(getString(R.string.about_title)))

        val space2 = SpaceWidget().apply {
            8.getDp()
        }
        data.add(space2)

        val text = W.textWidgetWithChromeTab(
                String.format(getString(R.string.about_text), getString(R.string.about_email))
        ).apply {
            linkColor = getETColor(appContext, R.color.primaryEtColor)
        }
        data.add(text)

        // All widgets are handed over in one update; with a null adapter nothing is shown.
        w.adapter?.updateData(data)
    }

}
