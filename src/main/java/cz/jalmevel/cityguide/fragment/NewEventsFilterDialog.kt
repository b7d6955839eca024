/*
 * Shows a dialog where the user picks new-events filters from a filter tree shared with the parent
 * fragment, and on OK saves the active selection as a stored new-events filter. loadData first
 * fetches both view models from the parent, then calls showData. showData observes the tree,
 * clears its selection on the first emission and re-renders the widgets on every change.
 * initDialog builds a non-cancelable AlertDialog and wires the OK click once the dialog is shown.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class NewEventsFilterDialog : MyBaseDynamicWidgetDialogFragment() {

    override val accessibilityIsList = true
    private var sectionViewModel: SectionViewModel? = null
    private var eventsViewModel: NewEventsViewModel? = null

    override var title: String = appContext.getString(R.string.new_events_filter_dialog_title)

    var okButton: Button? = null
    var cancelButton: Button? = null

    override fun loadData() {
        super.loadData()

        parentFragment?.let {
            // The view models are scoped to parentFragment, so this dialog shares their state with
            // the parent. Without a parent both stay null, and showData observes nothing.
            sectionViewModel = ViewModelProviders.of(it).get(SectionViewModel::class.java)
            eventsViewModel = ViewModelProviders.of(it).get(NewEventsViewModel::class.java)
        }

        showData()
    }

    override fun initDialog(layout: View): Dialog {

        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dlg.setOnShowListener {
            okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            cancelButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)

            okButton?.setOnClickListener {
                sectionViewModel?.filterTree?.observe(this, Observer { tree ->
                    val filtersString: String = tree.getActiveFiltersString()
                    // Flattens every group's selected values into one lowercase set, so repeated
                    // values collapse into one entry.
                    val filtersSet = tree.getActiveFiltersGrouped().flatMap { f -> f.second }.map { f -> f.valueLowerCase }.toSet()

                    // If nothing is selected, nothing is saved and no filters are posted, but the
                    // dialog still closes.
                    if (!filtersString.isBlank() && filtersSet.isNotEmpty()) {
                        CityguidePrefs.addNewEventsFilter(filtersString, filtersSet)
                        eventsViewModel?.filters?.postValue(CityguidePrefs.newEventsFilter)
                    }

                    dlg.dismiss()
                })
            }

        }


        return dlg
    }

    fun showData() {
        // The observer lambda captures this flag, so the tree is cleared only on the first
        // emission after showData is called.
        var resetFilter = true

        sectionViewModel?.filterTree?.observe(this, Observer { tree ->
            if (resetFilter) {
                // An empty set clears the selection, so the dialog opens with no filters chosen.
                tree.updateFromValuesSet(emptySet())
                resetFilter = false
            }

            okButton?.isEnabled = true
            cancelButton?.isEnabled = true
            val widgets = MyDynamicWidgetListModel()

            widgets.addAll(tree.renderToWidgets(FilterUsage.NEW_EVENTS))

            adapter?.updateDataUsingDiff(widgets)
        })

    }

    companion object {
        fun newInstance() = NewEventsFilterDialog()
    }
}
