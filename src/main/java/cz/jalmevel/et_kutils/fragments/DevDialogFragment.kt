/*
 * Shows a developer dialog whose list is built from dynamic widgets: public widgets always appear,
 * while the private widgets and three built-in toggle widgets appear only while DevPrefs.devMode
 * is on. newInstance hands over title, message, delegate and widget lists. onCreate reads the
 * title, loadData builds the toggles and calls showData, and initDialog builds the AlertDialog.
 * Tapping the blank neutral button flips dev mode, notifies the delegate, relabels the positive
 * button and rebuilds the list. In dev mode the positive button writes each toggle's state to
 * DevPrefs and then posts initDialogRunnable.
 */
package cz.jalmevel.et_kutils.fragments

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.DevItemWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class DevDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    companion object {
        const val TITLE = "TITLE"
        const val MESSAGE = "MESSAGE"

        /**
         * Only title and message go into the arguments Bundle. The delegate and both widget lists
         * are set as plain fields on the new instance.
         */
        fun newInstance(
            title: String,
            message: String,
            devModeDelegate: IDevModeDelegate,
            publicWidgets: ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>? = null,
            privateWidgets: ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>? = null
        ): DevDialogFragment {
            val f = DevDialogFragment()
            // When a list argument is null, the field keeps its empty default list.
            publicWidgets?.let {
                f.publicWidgets = it
            }
            f.devModeDelegate = devModeDelegate
            privateWidgets?.let {
                f.privateWidgets = it
            }

            val b = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
            f.arguments = b
            return f
        }
    }

    override var title: String = ""
    /**
     * Assigned in the show listener, because dialog buttons exist only after the dialog is shown.
     */
    var possitiveButton: Button? = null
    var devModeDelegate: IDevModeDelegate? = null
    val model = MyDynamicWidgetListModel()
    val defaultwidgets = ArrayList<DevItemWidget>()
    var privateWidgets = ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
    var publicWidgets = ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
    /**
     * Counts taps on the neutral button since the last dev-mode toggle.
     */
    var clicked: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty title when the arguments or the TITLE key are missing.
        title = arguments?.getString(TITLE) ?: ""
    }

    /**
     * Each toggle carries a prefsConst key, which the positive button later uses to store its isOn
     * value. The FLIPPER toggle can be switched only when DevPrefs.debugMode is off.
     */
    override fun loadData() {
        super.loadData()

        defaultwidgets.add(DevItemWidget().apply {
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
            this.title = appContext.getString(R.string.stetho_kutils)
            // FLIPPER and CHUCKER read through getBooleanReturnTrueIfDebug, while LEAK_CANARY uses
            // plain getBoolean.
            this.isOn = DevPrefs.getBooleanReturnTrueIfDebug("FLIPPER")
            this.prefsConst = "FLIPPER"
            this.enabled_ = !DevPrefs.debugMode
        })
        defaultwidgets.add(DevItemWidget().apply {
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
            this.title = appContext.getString(R.string.leak_canary_kutils)
            this.isOn = DevPrefs.getBoolean("LEAK_CANARY")
            this.prefsConst = "LEAK_CANARY"
        })
        defaultwidgets.add(DevItemWidget().apply {
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
            this.title = appContext.getString(R.string.chucker_kutils)
            this.isOn = DevPrefs.getBooleanReturnTrueIfDebug("CHUCKER")
            this.prefsConst = "CHUCKER"
        })

        showData()
    }

    /**
     * Builds the list in a fixed order: public widgets, then private widgets, then the default
     * toggles. For example, with 2 public, 1 private and 3 default widgets, 2 rows show with dev
     * mode off and 6 with it on.
     */
    fun showData() {
        adapter?.model?.clear()

        publicWidgets.forEach {
            model += it
        }

        if (DevPrefs.devMode) {

            privateWidgets.forEach {
                model += it
            }
            defaultwidgets.forEach {
                model += it
            }
        }

        // Hands the rebuilt model to the adapter. Nothing happens if the adapter is still null.
        adapter?.updateData(model)
    }

    override fun initDialog(layout: View): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        val db1 = AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setView(layout)
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setNeutralButton("   ") { _, _ -> } //blank neutral button, still clickable

        // The positive button and its save action are added only when dev mode is already on at
        // build time.
        if (DevPrefs.devMode) {
            db1.setPositiveButton(appContext.getString(R.string.activate_kutils)) { _, _ ->

                defaultwidgets.forEach { widget ->
                    widget.prefsConst?.let {
                        // Widgets with a null prefsConst are skipped. Every other toggle's isOn is
                        // written under its key.
                        DevPrefs.setBoolean(it, widget.isOn)
                    }
                }
                // Runs initDialogRunnable(this) 500 ms later on a Handler bound to the current
                // thread's looper.
                Handler().postDelayed(
                    initDialogRunnable(this),
                    500
                )
            }
        }
        val d = db1.create()

        // Buttons are fetched in the show listener because getButton has nothing to return before
        // the dialog is shown.
        d.setOnShowListener {
            possitiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE)

            if (DevPrefs.devMode) {
                possitiveButton?.text = appContext.getString(R.string.activate_kutils)
            } else {
                possitiveButton?.text = appContext.getString(R.string.send_kutils)
            }

            val b = d.getButton(AlertDialog.BUTTON_NEUTRAL)
            //more than five taps on the blank neutral button toggle dev mode
            b.setOnClickListener {
                // Setting a listener directly on the button replaces the default click handling,
                // so these taps do not close the dialog.
                clicked++
                if (clicked > 5) {
                    // The counter resets on the sixth tap, so the next toggle needs six more taps.
                    clicked = 0
                    DevPrefs.devMode = !DevPrefs.devMode
                    if (DevPrefs.devMode) {
                        Toast.makeText(
                            appContext,
                            "${appContext.getString(R.string.devMode_kutils)}: ${appContext.getString(R.string.on_kutils)}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            appContext,
                            "${appContext.getString(R.string.devMode_kutils)}: ${appContext.getString(R.string.off_kutils)}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Tells the delegate the new dev-mode value before the button and list are
                    // updated.
                    devModeDelegate?.devModeChanged(DevPrefs.devMode)
                    if (DevPrefs.devMode) {
                        possitiveButton?.text = appContext.getString(R.string.activate_kutils)
                    } else {
                        possitiveButton?.text = appContext.getString(R.string.send_kutils)

                    }
                    possitiveButton?.visible(DevPrefs.devMode)
                    // Rebuilds the list so the private and default widgets appear or disappear
                    // with the new mode.
                    showData()
                }
            }
        }

        return d
    }

    /**
     * Throws if the fragment has no activity when the adapter is created.
     */
    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
    }
}
