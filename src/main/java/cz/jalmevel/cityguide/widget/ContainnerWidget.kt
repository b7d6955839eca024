/*
 * Shows a tabbed panel with one tab and one page of HTML-rendered text for each entry in
 * containerTypes. For each entry, bind builds a page TextView and inflates a tab view, both styled
 * with the entry's colour and text colour. The pages go into a WizardPagerAdapter on the
 * CustomViewPager, and the TabLayout is linked to that pager. Each linked tab then gets the
 * inflated view at the same index as its custom view. A listener gives the selected tab a top
 * margin of 0 and the others 20dp, so the selected tab sits higher than the rest.
 */
package cz.jalmevel.cityguide.widget

import android.app.Activity
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.tabs.TabLayout

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.ContainerType
import cz.jalmevel.cityguide.view.CustomViewPager
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ContainnerWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_container

    /**
     * A null list produces no pages and no tab views.
     */
    var containerTypes: ArrayList<ContainerType>? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        val listTv = arrayListOf<TextView>()
        val listTabs = arrayListOf<View>()

        containerTypes?.forEach {
            val tv = TextView(v.context)
            tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Renders the entry's text as HTML markup rather than as plain characters.
            tv.text = Html.fromHtml(it.text)
            tv.setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            tv.setBackgroundColor(it.color)
            // Adds no extra spacing and multiplies the line height by 1.5.
            tv.setLineSpacing(0f, 1.5f)
            tv.setTextColor(it.textColor)
            listTv.add(tv)

            (v.context as? Activity)?.layoutInflater?.inflate(R.layout.layout_container_tab, null)
                ?.also { tabV ->
                    tabV.findViewById<TextView>(R.id.titleTextView)?.text = it.name
                    tabV.findViewById<TextView>(R.id.titleTextView).setTextColor(it.textColor)
                    tabV.findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(it.icon)
                    tabV.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    tabV.findViewById<LinearLayout>(R.id.contentLinearLayout).also { layout ->
                        setTabBackground(layout, it.color)
                    }

                    listTabs.add(tabV)
                }
        }
        v.findViewById<CustomViewPager>(R.id.viewPager).adapter = WizardPagerAdapter(listTv)
        v.findViewById<CustomViewPager>(R.id.viewPager).setSwipeEnabled(true)
        v.findViewById<CustomViewPager>(R.id.viewPager).countBiggestContent = true
        // Keeps every page alive off screen, not only the neighbours of the current page.
        v.findViewById<CustomViewPager>(R.id.viewPager).offscreenPageLimit = listTv.size
        v.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(v.findViewById(R.id.viewPager))
        v.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.view?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 20.dp
                // Re-assigning the same params object makes the tab request a new layout, so the
                // changed margin takes effect.
                tab?.view?.layoutParams = (tab?.view?.layoutParams as? ViewGroup.MarginLayoutParams)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.view?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0.dp
                tab?.view?.layoutParams = (tab?.view?.layoutParams as? ViewGroup.MarginLayoutParams)
            }
        })
        // Tabs and listTabs are matched by position, so tab i shows the view built for
        // containerTypes[i].
        for (i in 0 until v.findViewById<TabLayout>(R.id.tabLayout).tabCount) {
            v.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.also {
                it.customView = listTabs[i]
                // Tab 0 keeps its margin because it is selected below; every later tab starts
                // lowered by 20dp.
                if (i > 0) {
                    (it.view?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 20.dp
                    it.view?.layoutParams = (it.view?.layoutParams as? ViewGroup.MarginLayoutParams)
                }
            }
        }
        v.findViewById<TabLayout>(R.id.tabLayout)?.selectTab(v.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0))


    }

    /**
     * Sets the view's background to a solid shape in the given colour, with the top two corners
     * rounded and the bottom two square.
     */
    fun setTabBackground(view: View, color: Int) {
        val topLeftRadius = 10f.dp
        val topRightRadius = 10f.dp
        val bottomRightRadius = 0f
        val bottomLeftRadius = 0f

        // RoundRectShape reads eight values as x/y radius pairs, going clockwise from top-left.
        val radii = floatArrayOf(
            topLeftRadius, topLeftRadius, // Top-left corner
            topRightRadius, topRightRadius, // Top-right corner
            bottomRightRadius, bottomRightRadius, // Bottom-right corner
            bottomLeftRadius, bottomLeftRadius // Bottom-left corner
        )

        // With null inset and inner radii, the shape is filled completely, with no hollow centre.
        val roundRectShape = RoundRectShape(radii, null, null)
        val shapeDrawable = ShapeDrawable(roundRectShape)

        // Set the background color
        shapeDrawable.paint.color = color

        // Set the background of the view
        view.background = shapeDrawable
    }


}
