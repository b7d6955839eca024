/*
 * Opens the fragment's comment dialog for the current item, passing its id, or null when no item
 * is loaded, and no parent comment id.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class CommentButtonClickListener(
    private val model: MyDynamicWidgetListModel,
    private val fragment: MpItemDetailFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.showCommentDialog(fragment.item?.id, null)
    }
}
