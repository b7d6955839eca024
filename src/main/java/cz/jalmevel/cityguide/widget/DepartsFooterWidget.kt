/*
 * Footer row for a departures list that shows the last update time, a source link and a logo. bind
 * formats date as HH:mm:ss and renders url as an HTML anchor, using compact mode on API 24 and
 * later and the legacy call before that. Tapping the logo area opens url in a Chrome custom tab
 * tinted with the primary colour. logo, date and url are read at bind time.
 */
package cz.jalmevel.cityguide.widget

import android.text.Html
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_departs_footer.view.*
import java.util.Date

class DepartsFooterWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_departs_footer
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            txtUpdateDate.text =  "Poslední aktualizace: ${date.toString("HH:mm:ss")}"

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                txtUrl.text = Html.fromHtml("<a href=\"$url\">${url}</a>", Html.FROM_HTML_MODE_COMPACT)
            } else {
                txtUrl.text = Html.fromHtml("<a href=\"$url\">${url}</a>")
            }

            imgLogo.setImageResource(logo)
            logoContainer.setOnClickListener {
                ChromeTabUtils.launch(url, etColor(R.color.primaryEtColor))
            }

        }

    }


    /**
     * Leaves this footer out of the item count reported to accessibility.
     */
    override val accessibilityListCountable: Boolean = false

    var logo: Int = R.drawable.icon_ropid
    var date: Date = Date()
    /**
     * The default has no scheme, and this exact string is used both as the anchor href and as the
     * address handed to the custom tab.
     */
    var url: String = "www.pid.cz"



}
