/*
 * Runs HTML through HTMLParser to block JSON and through BlockRenderer to widgets under
 * Robolectric, then binds each widget to read the text it shows. The tests check that headers,
 * paragraphs, list items and table cells keep their text, and that a link span hands its URL to
 * the onLinkClick callback. They also check that HtmlExtended.fromHtml keeps text after an image
 * and that parseHtml resolves relative image sources against its base URL.
 */
package cz.jalmevel.et_kutils.html

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.FrameLayout
import android.widget.TextView
import cz.jalmevel.et_kutils.BaseApp
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockLabelWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockListItemWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockTableWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An item's HTML text becomes block JSON, then widgets that show it with working links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class)
class HtmlBlocksTest {

    /**
     * Builds a holder under a throwaway FrameLayout parent and binds the widget to it, so the
     * returned TextView holds the text exactly as the widget sets it.
     */
    private fun shown(widget: MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>): TextView {
        val holder = widget.getViewHolder(FrameLayout(appContext))
        widget.bindView(holder)
        return holder.itemView.findViewById(R.id.textView)
    }

    @Test
    fun htmlTextIsShownAsHeaderParagraphAndList() {
        val json = HTMLParser().parseToString(
            "<h1>Radnice</h1><p>Otevřeno <b>denně</b>, viz <a href=\"https://www.city.example/radnice\">web</a>.</p>" +
                "<ul><li>pokladna</li><li>věž</li></ul>"
        )
        val clicked = arrayListOf<String>()
        val widgets = BlockRenderer.getWidgetsFromJson(json, onLinkClick = { url, _ -> clicked.add(url); true })

        // Labels come in document order: the first is the h1 header and the second is the
        // paragraph.
        val labels = widgets.filterIsInstance<BlockLabelWidget>()
        assertEquals("Radnice", shown(labels[0]).text.toString())
        val paragraph = shown(labels[1])
        assertTrue(paragraph.text.toString().startsWith("Otevřeno denně, viz web"))

        // single() also proves that the paragraph has exactly one clickable span, the link, and
        // that the bold word adds none.
        val link = (paragraph.text as Spanned).getSpans(0, paragraph.text.length, ClickableSpan::class.java).single()
        link.onClick(paragraph)
        assertEquals(listOf("https://www.city.example/radnice"), clicked)

        val items = widgets.filterIsInstance<BlockListItemWidget>()
        assertEquals(listOf("pokladna", "věž"), items.map { shown(it).text.toString() })
    }

    @Test
    fun listInATableCellKeepsItsItemsAndTheRowsOtherCells() {
        val json = HTMLParser().parseToString("<table><tr><td><ul><li>pokladna</li></ul></td><td>věž</td></tr></table>")
        val cells = BlockRenderer.getWidgetsFromJson(json).filterIsInstance<BlockTableWidget>().single().gridArray!!.single()
        // Each cell's widgets are filtered to list items and labels, so the first cell must still
        // show its list item and the second its plain label.
        assertEquals(listOf(listOf("pokladna"), listOf("věž")), cells.map { cell -> cell.filter { it is BlockListItemWidget || it is BlockLabelWidget }.map { shown(it).text.toString() } })
    }

    @Test
    fun textAfterAnImageIsKept() {
        val text = HtmlExtended.fromHtml("Radnice<img src=\"vez.png\"/> je otevřena.<br/>Věž též.").toString()
        assertTrue(text, text.startsWith("Radnice je otevřena.") && text.contains("Věž též."))
    }

    @Test
    fun relativeImagesResolveAgainstTheBaseUrl() {
        val blocks = HTMLParser().parseHtml(
            "<img src=\"img/vez.jpg\"><img src=\"https://cdn.example/most.png\">", "https://www.city.example"
        )
        assertEquals(listOf("https://www.city.example/img/vez.jpg", "https://cdn.example/most.png"), blocks.map { it.src })
    }
}
