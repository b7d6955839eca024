/*
 * Long-press handler that opens the report dialog for a single comment, with -1 passed when the
 * comment or its id is null.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class ReportCommentLongClickListener2(
    private val comment: Comment?,
    private val model: MyDynamicWidgetListModel,
    private val fragment: MpItemDetailFragment
) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {

        fragment.showReportCommentDialog(comment?.id ?: -1);
        // Returning true marks the long press as consumed, so no ordinary click follows it.
        return true;
    }
}
