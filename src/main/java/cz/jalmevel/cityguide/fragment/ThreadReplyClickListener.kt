/*
 * Opens the comment dialog as a thread reply: the item id argument is null, and the thread's main
 * comment id is passed instead, or null if either is missing.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.CommentThread
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class ThreadReplyClickListener(
    private val thread: CommentThread?,
    private val model: MyDynamicWidgetListModel,
    private val fragment: MpItemDetailFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.showCommentDialog(null, thread?.main?.id)
    }
}
