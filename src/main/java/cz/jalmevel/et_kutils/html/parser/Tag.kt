/*
 * Maps HTML element names to a fixed set of tags, with text and custom marking text runs and
 * unrecognized elements. parseTag lowercases the name, finds the entry by rawValue and folds
 * strong into bold and em into italic, so later code only sees bold and italic.
 */
package cz.jalmevel.et_kutils.html.parser

import java.util.Locale

enum class Tag(val rawValue: String) {
    text("text"),
    paragraph("p"),
    unorderedList("ul"),
    orderedList("ol"),
    listItem("li"),
    div("div"),
    span("span"),
    strong("strong"),
    bold("b"),
    em("em"),
    italic("i"),
    sup("sup"),
    sub("sub"),
    image("img"),
    table("table"),
    tr("tr"),
    td("td"),
    th("th"),
    anchor("a"),
    br("br"),
    hr("hr"),
    h1("h1"),
    h2("h2"),
    h3("h3"),
    h4("h4"),
    h5("h5"),
    h6("h6"),
    head("head"),
    script("script"),
    style("style"),
    custom("custom");

    /**
     * HTMLParser drops the contents of these elements instead of turning them into blocks.
     */
    fun isSkipContentTag(): Boolean = listOf(head, script, style).contains(this)

    fun isSelfClosing(): Boolean  = when(this) {
        image, br, hr -> true
        else -> false
    }

    companion object {
        operator fun invoke(rawValue: String): Tag? = values().firstOrNull { it.rawValue == rawValue }

        fun getTagReplacements(): Map<Tag, Tag> = mapOf(
            strong to bold,
            em to italic
        )

        fun processTag(tag: Tag): Tag {
            getTagReplacements().forEach {
                if(tag == it.key) {
                    return it.value
                }
            }
            return tag
        }

        /**
         * Unlike invoke, matching here ignores case and applies replacements, so "STRONG" gives
         * bold; unknown names return null.
         */
        fun parseTag(tag: String): Tag? {
            val tag = tag.lowercase(Locale.getDefault())
            for (type in values()) {
                if (tag == type.rawValue) {
                    return processTag(type)
                }
            }

            return null
        }
    }
}
