/*
 * Binds a button row that shows a title, an optional subtitle, an optional tinted icon and an
 * arrow. Callers set the properties directly or through the JvmName setters, then bind applies
 * them to the views of widget_basic_button. Each bind sets the typeface, title and visibilities
 * again from the current property values.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_basic_button.view.*

class BasicButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var title = ""
    var subtitle: String? = null
    var iconUrl: String? = null      // link na ikonu
    var tintColor: Int? = null
    var textColor: Int? = null
    var typeFace = Typeface.NORMAL
    var hideArrow = false
    var iconSize = 16.getDp()
    var iconRightMargin = 16.getDp()
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("title") fun setTitle(value: String) { title = value }
    @JvmName("iconUrl") fun setIconUrl(value: String?) { iconUrl = value }
    @JvmName("tintColor") fun setTintColor(value: Int?) { tintColor = value }
    @JvmName("textColor") fun setTextColor(value: Int?) { textColor = value }
    @JvmName("typeFace") fun setTypeFace(value: Int) { typeFace = value }
    @JvmName("hideArrow") fun setHideArrow(value: Boolean) { hideArrow = value }
    @JvmName("iconSize") fun setIconSize(value: Int) { iconSize = value }
    @JvmName("iconRightMargin") fun setIconRightMargin(value: Int) { iconRightMargin = value }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            bindDefault(holder)
            // Derives the typeface from the view's current one with the style held in typeFace,
            // such as Typeface.NORMAL.
            titleTextView.typeface = Typeface.create(titleTextView.typeface, typeFace)

            // přidané br (ale s proměnlivými mezerami)
            titleTextView.text = title.replace("""\s*<br\s*/?>\s*""".toRegex(), "\n")
            // A null textColor leaves both text views' colors untouched. A set color goes to both
            // the title and the subtitle.
            textColor?.let {
                titleTextView.setTextColor(it)
                subtitleTitleTextView.setTextColor(it)
            }

            arrowAppCompactImageView.visible(!hideArrow)

            val url = iconUrl
            if (url != null) {
                iconAppCompactImageView.visibility = View.VISIBLE
                // The drawable comes from an Icon built with the URL and the optional tint.
                iconAppCompactImageView.setImageDrawable(Icon(url, tintColor).drawable)

                val layoutParams = iconAppCompactImageView.layoutParams
                // The right margin is counted inside the view's width. With both values at
                // 16.getDp(), the width is twice the height.
                layoutParams.width = iconSize + iconRightMargin
                layoutParams.height= iconSize
                iconAppCompactImageView.layoutParams = layoutParams
            }
            else
                iconAppCompactImageView.visibility = View.GONE

            // A null, empty or whitespace-only subtitle hides the view, and its text is only set
            // when it will be shown.
            val showSubtitle = !subtitle.isNullOrBlank()

            if (showSubtitle)
                subtitleTitleTextView.text = subtitle

            subtitleTitleTextView.visible(showSubtitle)

        }

    }

    override val viewLayoutId = R.layout.widget_basic_button
}
