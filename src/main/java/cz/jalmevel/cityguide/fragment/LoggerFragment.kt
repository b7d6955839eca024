/*
 * Shows the lines of one debug log at a time, with a picker at the top of the list for choosing
 * which log. showData builds the list model, puts the picker in it and fills in the first log
 * type's lines; picking another log and the "clean" menu action both rebuild the model through
 * showWidgetsForLogType. The selector and shownLog fields are shared between these paths, so
 * showData has to run before the menu action can read the selector.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.DebugLogManager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class LoggerFragment : BaseDynamicWidgetFragmentV2() {
    lateinit var selector: TextPickerWidget<String, String>
    /**
     * Filename of the log whose lines are in the model; the picker's callback compares against it
     * so that a repeated report of the same log does not rebuild the list.
     */
    private var shownLog: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = appContext.getString(R.string.logger_fragment_title)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val text = appContext.getString(R.string.clean)
        // Clears the log chosen in the selector and reloads its lines
        createCapitalTextMenuItem(text) {
            // Matches the picker's selected key against each type's filename; first throws if none
            // matches.
            val type = DebugLogManager.Type.values().first { it.filename == selector.selectedItem }
            DebugLogManager.clearLog(type)
            val filename = type.filename
            w.adapter?.model?.let { model -> showWidgetsForLogType(filename, model) }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    /**
     * Replaces the log lines in the model with one TextWidget per line read from the given log
     * file, then pushes the model to the adapter.
     */
    fun showWidgetsForLogType(filename: String, model: MyDynamicWidgetListModel) {
        shownLog = filename
        val list = DebugLogManager.readLogs(filename)
        // Drops the previous log's lines first, so switching logs never piles lines from several
        // files into one list.
        model.removeAll { widget -> widget is TextWidget }
        for (item in list) {
            val textWidget = TextWidget().apply {
                text = item
            }
            model.add(textWidget)
        }

        w.adapter?.updateData(model)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // Each filename is both key and label, so the selected item is the filename itself, which
        // is what the menu action and shownLog compare against.
        val types = DebugLogManager.Type.values().map { it.filename to it.filename }

        selector = TextPickerWidget<String, String>().apply {
            title = appContext.getString(R.string.log_type)
            paddingTopPx = 2.dp
            paddingLeftPx = 8.dp
            paddingRightPx = 8.dp
            paddingBottomPx = 2.dp

            // The picker reports its selection again on every bind, inside the list's layout:
            // only another log rebuilds the list.
            setOnSelected { item ->
                if (item != shownLog) showWidgetsForLogType(item, model)
            }
            setTexts(types.toMap())
        }
        model.add(selector)

        // Sets shownLog to the first log before the list is bound, so the picker's first report of
        // that same log is ignored; first throws if Type has no values.
        showWidgetsForLogType(types.first().first, model)

        w.adapter?.updateData(model)
    }
}
