/*
 * Pages through a fixed list of prebuilt views, adding each to the pager container when it is
 * instantiated and removing it when it is destroyed.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class WizardPagerAdapter(val views: List<View>): PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        collection.addView(views[position])
        return views[position]
    }

    override fun getCount(): Int {
        return views.size
    }

    /**
     * instantiateItem returns the view itself as the page key, so equality is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

}
