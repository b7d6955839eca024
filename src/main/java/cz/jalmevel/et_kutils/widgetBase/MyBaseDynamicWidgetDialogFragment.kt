/*
 * Base dialog fragment that shows a list of dynamic widgets in an AlertDialog with a cancel
 * button. onCreateDialog runs initAdditional, inflates the dialog layout and attaches an
 * accessibility-aware layout manager. It creates the adapter once and calls loadData before the
 * adapter is attached to the list. Subclasses customise it through initAdditional, loadData,
 * createAdapter, initDialog and title. The adapter survives dialog recreation, but its model is
 * emptied on dismiss, and the dialog is dismissed whenever the fragment pauses.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager

abstract class MyBaseDynamicWidgetDialogFragment() : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * Kept across dialog recreations; only its model is replaced on dismiss.
     */
    var adapter: MyDynamicWidgetRecyclerAdapter? = null
        protected set
    var layoutManager: RecyclerView.LayoutManager? = null
    protected var recyclerView: RecyclerView? = null
    open var title = ""

    open val accessibilityIsList = false

    protected open fun initAdditional() {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        initAdditional()

        if (recyclerView?.parent != null) {
            recyclerView = null
        }

        // activity!! throws if the fragment is not attached to an activity.
        val alertDialogBuilder = activity!!.let { activity ->
            val inflater = activity.layoutInflater

            val layout: View = inflater.inflate(R.layout.fragment_my_dynamic_base_dialog, null)
            recyclerView = layout.findViewById(R.id.recyclerView)

            layoutManager = EtAccessibilityLinearLayoutManager(requireContext(), recyclerView!!, accessibilityIsList)
            if (recyclerView?.layoutManager == null) {
                recyclerView?.layoutManager = layoutManager
            }

            // Sets 20 dp of padding on the left, top and right, and none at the bottom.
            val padding = getDp(20)
            recyclerView?.setPadding(padding, padding, padding, 0)

            if (adapter == null) {
                adapter = createAdapter()
            }

            // loadData runs before the adapter is attached to the list, so a subclass can fill the
            // adapter's model first.
            loadData()

            if (recyclerView?.adapter == null) {
                recyclerView?.adapter = adapter
            }

            initDialog(layout)
        }

        return alertDialogBuilder
    }

    open fun initDialog(layout: View): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(appContext.getString(R.string.cancel),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {}
                        }
                ) // dismiss will be performed automatically
                .create()
        return alertDialogBuilder
    }

    open fun loadData() {}

    override fun onDismiss(dialog: DialogInterface) {
        // Replacing the model with an empty one means a reopened dialog starts with no rows until
        // loadData fills it again.
        adapter?.model = MyDynamicWidgetListModel()
        super.onDismiss(dialog)
    }

    override fun onPause() {
        // Dismissing on pause keeps the dialog from staying open across the pause.
        dialog?.dismiss()
        super.onPause()
    }

    open fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

    }
}
