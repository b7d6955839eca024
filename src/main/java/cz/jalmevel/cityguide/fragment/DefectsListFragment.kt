/*
 * Shows the user's defect reports as a list of widgets in a section screen. showData starts a
 * local defect load, waits for OneSignal ids, then requests the ticket list for that user id and
 * observes the result on this fragment's lifecycle. A successful response with entities is saved,
 * then incomplete defects from DefectsPrefs are listed first and the server items after them. When
 * both sources are empty, a single placeholder widget is shown instead. The toolbar gets an extra
 * item that calls navigateToDefects2.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.DefectUtils
import cz.jalmevel.cityguide.utils.toDefect
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.DefectWidgetFactory
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DefectsListFragment : SectionWidgetFragment() {
    override var sectionTitle = appContext.getString(R.string.defect_list_fragment_title)

    val defectWidgetFactory = DefectWidgetFactory()

    companion object {
        fun newInstance(): DefectsListFragment {
            return DefectsListFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pb = view.findViewById<ProgressBar>(R.id.progressBar)
        // The spinner takes the section colour; if the bar has no indeterminate drawable, the tint
        // step is skipped.
        pb.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val navigationTitle = appContext.getString(R.string.nova)
        val navigationIcon = Icon("assets://add_photo", appContext.getETColor(R.color.toolbarMenuItemTint)).getDrawable()

        createMenuItem(navigationTitle, navigationIcon) {
            navigator?.navigateToDefects2()
        }
    }

    override fun showData() {
        w.showLoading()

        DefectUtils.loadDefects()

        // The request is only built once OneSignal supplies ids, and userId is appended to
        // ticketListUrl as given, without encoding.
        OneSignal.idsAvailable { userId, _ ->
            CityguideClient.instance.import(c.ticketListUrl + "?userId=" + userId).observe(this@DefectsListFragment, Observer { response ->
                (response as? ApiSuccessResponse<CityguidePreparatorResponse>)?.body?.entities?.let { ent ->
                    DefectUtils.saveDefects(ent)

                    val widgetList = MyDynamicWidgetListModel()
                    // The order of adds is the display order, so local incomplete defects always
                    // appear above the server items.
                    DefectsPrefs.getInCompleteDefects()?.forEach { defect ->
                        widgetList.add(defectWidgetFactory.getDefectListWidget(defect, { navigator?.navigateToDefectDetail(defect) }))
                    }
                    ent.item?.forEach {
                        // A response without attributes converts each item against an empty list
                        // instead of failing.
                        val defect = it.toDefect(ent.attribute ?: emptyList())
                        widgetList.add(defectWidgetFactory.getDefectListWidget(defect, { navigator?.navigateToDefectDetail(defect) }))
                    }

                    // For example, zero incomplete defects and zero items leave the list empty, so
                    // only the no-defects widget is shown.
                    if (widgetList.size == 0) {
                        widgetList.add(defectWidgetFactory.getNoDefectsWidget(R.drawable.icon_add_photo_2, function = { navigator?.navigateToDefects2() }))
                    }

                    w.adapter?.updateData(widgetList)
                }
                // This runs for every emission, including failures or bodies without entities, so
                // the loading state is always cleared.
                hideLoading()
            })
        }
    }
}
