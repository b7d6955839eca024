/*
 * Dialog with one switch for each location under
 * c.notifications?.localizedNotification?.locations, checked when that location is among those
 * stored in CityguidePrefs. loadData builds the list through showData and hands it to the adapter.
 * Toggling a switch adds or removes its location in the prefs and then calls delegate.change().
 * The dialog is an AlertDialog around the list layout with a single OK button.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.view.View

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class SettingsLocalizedNotifDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
    }

    /**
     * Set after newInstance and notified on every toggle.
     */
    var delegate: ISettingsLocalizedNotifDialogFragment? = null
    @JvmName("delegate")
    fun setDelegate(value: ISettingsLocalizedNotifDialogFragment?) { delegate = value }

    override fun loadData() {
        super.loadData()
        showData()
    }

    fun showData() {

        val model = MyDynamicWidgetListModel()
        val localizedNotif = CityguidePrefs.getLocalizedNotif()

        // If any link in this chain is null, no switches are added and the adapter receives an
        // empty model.
        c.notifications?.localizedNotification?.locations?.let { locations ->
            locations.forEach { location ->
                val switchWidget = SwitchWidget()
                switchWidget.title = location ?: ""
                // Comparing with true means a null stored set leaves every switch unchecked.
                switchWidget.isChecked = localizedNotif?.contains(location) == true
                switchWidget.backgroundColor = getETColor(appContext, R.color.primaryEtColor)
                // A value that is neither true nor false, or a null location, leaves the prefs
                // alone but still notifies the delegate.
                switchWidget.onCheckedChange = { newValue ->
                    location?.let {
                        when {
                            newValue == true -> CityguidePrefs.addLocalizedNotif(it)
                            newValue == false -> CityguidePrefs.removeLocalizedNotif(it)
                        }
                    }
                    delegate?.change()
                }
                model.add(switchWidget)
            }
        }

        adapter?.updateData(model)
    }

    override fun initDialog(layout: View): Dialog {
        return AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(cz.jalmevel.et_kutils.R.string.ok) { dialog, which -> }
                .create()
    }

    companion object {

        fun newInstance(): SettingsLocalizedNotifDialogFragment {
            val fragment = SettingsLocalizedNotifDialogFragment()
            return fragment
        }
    }
}
