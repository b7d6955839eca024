/*
 * Renders one Comment in a card, using the widget id both as the numeric id and as its string key.
 * bind() applies the colours and the comment text. It also sets the long-click listener and, on
 * API 23 and later, a ripple foreground when that listener is set. The hash reports the comment's
 * updateDate, or null when there is no comment.
 */
package cz.jalmevel.cityguide.widget

import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_comment.view.*

class CommentWidget(id: Long) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {
  var comment: Comment? = null
  var longClickListener: View.OnLongClickListener? = null
  // Java-style setters, for the callers that write setX(..) on these properties.
  @JvmName("comment") fun setComment(value: Comment?) { comment = value }
  @JvmName("longClickListener") fun setLongClickListener(value: View.OnLongClickListener?) { longClickListener = value }

  override val viewLayoutId = R.layout.widget_comment

  // Both colours are resolved once when the widget is created, from the application context.
  // Callers can replace them before bind().
  var tintColor = getAppContext().getETColor(R.color.primaryEtColor)
  var backgroundColor = getAppContext().getETColor(R.color.white)

  override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
    holder.itemView.apply {

      // Ripple feedback for long-clickable cards (foreground needs API 23+)
      longClickListener
          ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M }
          ?.let {
            val outValue = TypedValue()
            // Resolves the theme attribute to a resource id, then loads that drawable with the
            // view's own context so it matches the current theme.
            cardView.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, outValue, true)
            cardView.foreground = ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
          }

      // A null listener clears any long-click handler left from a previous bind of the same card.
      cardView?.setOnLongClickListener(longClickListener)
      cardView.setCardBackgroundColor(backgroundColor)
      textView.setTextColor(tintColor)

      textView.text = comment?.text ?: "tetedaed asd asdgasd asd ashdas da sdagd ad ahd a da d ad asdh ashd abdjajd ajhd asjd asd asd as dasd as das das das"

    }
  }

  // Null when the comment or its updateDate is null.
  override val hash: String? get() {
    return comment?.updateDate
  }
}
