/*
 * Shows a dialog that lists a FilterConf's category groups as checkable rows and hands the edited
 * configuration to the parent item-create fragment when OK is pressed. newInstance stores the
 * configuration in the arguments. onCreateDialog inflates the list and creates the adapter, then
 * calls loadData, and loadData calls showData to rebuild every row. The checkbox listeners write
 * directly into the filterConf field, so the OK handler passes on whatever state the user left.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.widget.MPFilterRowWidget
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class MpCategoryPickerDialog : MyBaseDynamicWidgetDialogFragment() {

    override var title: String = "Výběr kategorií"

    /**
     * This is filled by showData from the arguments. The row listeners change it in place, and the
     * OK button passes it on.
     */
    var filterConf: FilterConf? = null

    /**
     * Runs the base loading first and then rebuilds the rows from the arguments, so each call
     * replaces the whole list.
     */
    override fun loadData() {
        super.loadData()
        showData()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()

        if (recyclerView?.parent != null) {
            recyclerView = null
        }

        val builder = requireActivity().layoutInflater
        val view = builder.inflate(R.layout.fragment_my_dynamic_base_dialog, null)

        recyclerView = view.findViewById(R.id.recyclerView)
        // The !! assumes the inflated layout contains R.id.recyclerView.
        layoutManager = EtAccessibilityLinearLayoutManager(requireContext(), recyclerView!!, accessibilityIsList)
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }
        val padding = getDp(0)
        recyclerView?.setPadding(padding, padding, padding, 0)


        // The adapter is created once per fragment instance and reused if the dialog is built
        // again. It must exist before loadData, because showData pushes rows through
        // adapter?.updateData and they would be dropped while it is null.
        if (adapter == null) {
            adapter = createAdapter()
        }
        loadData()
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        return initDialog(view)
    }

    /**
     * Only a positive button is set, and clicking it dismisses the dialog. The parent receives
     * filterConf only when that parent is an MpItemCreateFragment and filterConf is not null.
     */
    override fun initDialog(layout: View): Dialog {
        return AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(appContext.getString(R.string.ok)) { dialogInterface: DialogInterface, id: Int ->
                    this.filterConf?.let { conf ->

                        val parent = parentFragment as? MpItemCreateFragment
                        parent?.cattegoriesChoosen(conf)
                    }
                }.create()
    }

    fun showData() {
        println("XXX init dialog showData")

        val list = MyDynamicWidgetListModel()
        filterConf = arguments?.getParcelable(FILTER_CONF)

        // A group without subcategories becomes one checkable row with header colours. A group
        // with subcategories gets a plain, non-checkable heading followed by one checkable row per
        // subcategory. Null ids fall back to "-1" and null names to an empty string.
        filterConf?.categories?.forEach { catGroup ->
            val main = catGroup.main
            val subs = catGroup.subCategories
            if (subs.isNullOrEmpty()) {
                val mainWidget = MPFilterRowWidget(id = main?.id ?: "-1").apply {
                    setBackgroundColorRes(cz.jalmevel.cityguide.R.color.primaryEtColor)
                    setTextColorRes(cz.jalmevel.cityguide.R.color.white)
                    setText(main?.name ?: "")
                    setChecked(main?.checked == true)
                    setTintColor(appContext.getETColor(cz.jalmevel.cityguide.R.color.white))
                    setOnCheckedChanges(CompoundButton.OnCheckedChangeListener { _, checked ->
                        main?.checked = checked
                    })
                }
                list.add(mainWidget)
            } else {
                list.add(TextWidget().apply {
                    setText(main?.name ?: "")
                    setPaddingLeftPx(getDp(24))
                    setTextSizePx(getDp(18f))
                    setTextColorRes(cz.jalmevel.cityguide.R.color.white)
                    setBackgroundColor(appContext.getETColor(cz.jalmevel.cityguide.R.color.primaryEtColor))
                })
            }

            catGroup?.subCategories?.forEach { cat ->
                val mainId = main?.id
                val subWidget = MPFilterRowWidget(id = cat.id ?: "-1")
                        .apply {
                            setText(cat.name ?: "")
                            setChecked(cat.checked)
                            setTintColor(appContext.getETColor(cz.jalmevel.cityguide.R.color.primaryEtColor))
                            // The listener finds the subcategory again in filterConf by the
                            // group's main id and the subcategory's id, so with duplicate ids only
                            // the first match is updated. Example: with subcategories A and B
                            // unchecked, checking A sets main to true, and unchecking A sets it
                            // back to false.
                            setOnCheckedChanges(CompoundButton.OnCheckedChangeListener { _, checked ->
                                filterConf?.categories
                                        ?.firstOrNull { it.main?.id == mainId }
                                        ?.subCategories
                                        ?.firstOrNull { it.id == cat.id }
                                        ?.checked = checked
                                // the main category stays checked while any of its subcategories is
                                val hasChecked = filterConf?.categories
                                        ?.firstOrNull { it.main?.id == mainId }
                                        ?.subCategories
                                        ?.any { it.checked } == true
                                main?.checked = hasChecked
                            })
                        }

                list.add(subWidget)
            }
        }

        adapter?.updateData(list)
    }

    public override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(
                requireContext(),
                MyMapperContext()
        )
    }

    companion object {

        const val FILTER_CONF = "FILTER_CONF"

        /**
         * The configuration travels in the arguments Bundle, which the fragment keeps across
         * recreation, and showData reads it back under FILTER_CONF.
         */
        fun newInstance(filterConf: FilterConf): MpCategoryPickerDialog {
            val frag = MpCategoryPickerDialog()

            val args = Bundle()
            args.putParcelable(FILTER_CONF, filterConf)

            frag.arguments = args

            return frag
        }
    }
}
