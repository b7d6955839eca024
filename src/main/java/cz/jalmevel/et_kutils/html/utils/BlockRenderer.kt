/*
 * Converts a JSON array of Block objects into a flat list of dynamic widgets styled from
 * BlockConfig. getWidgetsFromJson parses the array and consumes it from the front. The
 * custom-widget hook gets first say on each block, and simple blocks map to a single render call.
 * Table and list start markers call getBlocksUntil, which removes the following blocks up to the
 * matching end marker from the same list. Tables split those blocks into rows and cells and render
 * each cell's children through getTableColumnWidgets. The link callback and the custom hook live
 * in the companion, so every render call shares them until the next getWidgetsFromJson.
 */
package cz.jalmevel.et_kutils.html.utils

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.md5
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockLabelWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockListItemWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.BlockTableWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.io.File
import java.lang.reflect.ParameterizedType

fun delej() {
    Toast.makeText(appContext, "delej 1", Toast.LENGTH_SHORT).show()
}

class BlockRenderer {
    companion object {
        /**
         * Receives the link url and a colour resource id. Headers and paragraphs copy this value
         * when they are built, but image click listeners read the field only when tapped, so they
         * see whatever it holds at that moment.
         */
        var onLinkClick: ((url: String, color: Int) -> Boolean)? = null
        /**
         * When set, a non-null result replaces built-in rendering: renderCustomWidget for
         * top-level blocks and renderCustomTableWidget for blocks inside table cells.
         */
        var renderCustomWidget : IRederCustomWidget? = null
        /**
         * Subfolder of appContext.filesDir that is searched for cached image files.
         */
        val DEFAULT_SRC_FOLDER: String = "Caches"

        fun getWidgetsFromJson(blockJson: String, renderCustomWidget: IRederCustomWidget? = null, onLinkClick: ((url: String, color: Int) -> Boolean)? = null): java.util.ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            // Both hooks are overwritten on every call, even with null, so hooks from an earlier
            // call do not carry over.
            this.onLinkClick = onLinkClick
            this.renderCustomWidget = renderCustomWidget

            val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val listMyData: ParameterizedType = Types.newParameterizedType(MutableList::class.java, Block::class.java)
            val jsonAdapter: JsonAdapter<ArrayList<Block>> = moshi.adapter(listMyData)
            // fromJson throws on malformed JSON, and the cast throws when the JSON is the literal
            // null, so bad input surfaces as an exception rather than an empty list.
            val blocks = jsonAdapter.fromJson(blockJson) as ArrayList<Block>
            var widgetList: ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>> = arrayListOf()
            if (blocks.isEmpty()) {
                return widgetList
            }

            // Table and list cases also remove their inner blocks and end marker from this list.
            // So [tableStart, cell, rowEnd, tableEnd, paragraph] yields a table widget, a space
            // and then the paragraph.
            while (blocks.size > 0) {
                val block = blocks.removeAt(0)
                val customWidget = renderCustomWidget?.renderCustomWidget(block)
                if (customWidget != null) {
                    widgetList.add(customWidget)
                } else {
                    when (block.type) {
                        BlockType.headers -> {
                            widgetList.add(renderHeader(block))
                        }
                        BlockType.horizontalLine -> {
                            widgetList.add(renderHorizontalLine())
                        }
                        BlockType.tableStart -> {
                            widgetList.addAll(renderTable(getBlocksUntil(block, blocks, BlockType.tableEnd)))
                        }
                        BlockType.paragraph -> {
                            widgetList.add(renderParagraph(block))
                        }
                        BlockType.orderedListStart, BlockType.unorderedListStart -> {
                            widgetList.addAll(renderList(getBlocksUntil(block, blocks, if (block.type == BlockType.unorderedListStart) BlockType.unorderedListEnd else BlockType.orderedListEnd), block.type == BlockType.orderedListStart))
                        }
                        BlockType.image -> {
                            widgetList.add(renderImage(block))
                        }
                        BlockType.space -> {
                            widgetList.add(renderSpace(block))
                        }
                        else -> {
                            // Any other type produces no widget, only a console line; this
                            // includes a stray end marker, a rowEnd, or a listItem outside a list.
                            println("xxx neznamy block type")
                        }
                    }
                }
            }
            return widgetList
        }

        /**
         * Returns firstBlock followed by the blocks removed from the front of listOfBlocks before
         * the first block of type until; that end block is also removed but not returned. After a
         * list start, [item, item, listEnd, paragraph] gives [start, item, item] and leaves
         * [paragraph]. With no end marker, the whole list is drained.
         */
        fun getBlocksUntil(firstBlock: Block, listOfBlocks: ArrayList<Block>, until: BlockType): ArrayList<Block> {
            val list: ArrayList<Block> = arrayListOf(firstBlock)
            if (listOfBlocks.isEmpty()) {
                return list
            }
            while (listOfBlocks.size > 0) {
                val block = listOfBlocks.removeAt(0)
                if (block.type == until) {
                    return list
                } else {
                    list.add(block)
                }
            }
            return list
        }

        /**
         * Draws the separator as a coloured SpaceWidget whose height is separatorSizePx truncated
         * to Int. The top and bottom margins share the rest of spacePx: with spacePx 48 and height
         * 1, each margin is 23 by integer division, 47 in total. A null separatorColor falls back
         * to transparent.
         */
        fun renderHorizontalLine(): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
            val widget = SpaceWidget()
            widget.color = BlockConfig.separatorColor ?: R.color.transparent
            widget.heightPx = BlockConfig.separatorSizePx.toInt()
            widget.marginLeftPx = BlockConfig.horizontalMarginPx
            widget.marginRightPx = BlockConfig.horizontalMarginPx
            widget.marginTopPx = (BlockConfig.spacePx-widget.heightPx)/2
            widget.marginBottomPx = (BlockConfig.spacePx-widget.heightPx)/2

            return widget
        }

        /**
         * Outside tables the image gets the horizontal margin on both sides, topMarginPx above and
         * paragraphMarginPx below; inside a table cell all padding is zero.
         */
        fun renderImage(block: Block, isTable: Boolean = false): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
            val widget = BlockImageWidget()
            widget.linkColor = widget.etColor(BlockConfig.linkColor)
            widget.textColorRes = BlockConfig.textColor
            widget.backgroundColorRes = BlockConfig.backgroundColor

            if (!isTable) {
                widget.paddingLeftPx = BlockConfig.horizontalMarginPx
                widget.paddingRightPx = BlockConfig.horizontalMarginPx
                widget.paddingBottomPx = BlockConfig.paragraphMarginPx
                widget.paddingTopPx = BlockConfig.topMarginPx
            } else {
                widget.paddingLeftPx = 0
                widget.paddingRightPx = 0
                widget.paddingBottomPx  = 0
                widget.paddingTopPx = 0
            }
            lets(block.width, block.height) { w, h ->
                widget.aspectRatioWH = Pair(w, h)
            }
            widget.scaleType = ImageView.ScaleType.FIT_CENTER
            // prefer a locally cached copy of the image when it exists
            block.src?. let {
                // getLocalFileFromPath returns null when no cached file exists, and then the src
                // string itself is used.
                widget.url = (getLocalFileFromPath(it)?.path ?: it)
            }
            block.url?.let {url ->
                widget.onClickListener = View.OnClickListener {
                    onLinkClick?.invoke(url, R.color.colorPrimary)
                }
            }
            return widget
        }

        /**
         * Only looks for an existing file in filesDir/srcFolder under the name from
         * getLocalFilename, and returns null when there is none; it never downloads.
         */
        fun getLocalFileFromPath(filename: String, srcFolder: String = DEFAULT_SRC_FOLDER): File? {
            val localFilename = getLocalFilename(filename)
            return getFileUriFromStorage(localFilename, "${appContext.filesDir.absolutePath}/$srcFolder")
        }

        private fun getLocalFilename(url: String): String {
            val dotExt = ".${url.split(".").lastOrNull() ?: "unknown"}".let {
                if (it.length < 5) {
                    it
                } else {
                    ""
                }
            }
            return "${url.md5()}${dotExt}"
        }


        private fun getFileUriFromInternalStorage(filename: String, srcFolder: String = DEFAULT_SRC_FOLDER): File? {
            return getFileUriFromStorage(filename, "${appContext.filesDir.absolutePath}/$srcFolder")
        }

        private fun getFileUriFromStorage(filename: String, srcFolder: String): File? {
            // Any exception from building the path or checking existence is swallowed, so a
            // failure looks the same as a missing file.
            try {
                val file = File(srcFolder, filename)
                if (file.exists()) {
                    return file
                }
            } catch (e: Exception) {
            }
            return null
        }

        /**
         * The block argument is ignored; the height is always spacePx.
         */
        fun renderSpace(block: Block? = null): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
            val widget = SpaceWidget()
            widget.heightPx = BlockConfig.spacePx
            return widget
        }

        /**
         * Headers use headerColor and topMarginPx above. The text size comes from headerFontSize,
         * with level 6 when size is null. onLinkClick is copied now, so later changes to the field
         * do not reach this widget.
         */
        fun renderHeader(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
            val widget = BlockLabelWidget()
            widget.linkColor = widget.etColor(BlockConfig.linkColor)
            widget.textColorRes = BlockConfig.headerColor
            widget.backgroundColorRes = BlockConfig.backgroundColor
            widget.paddingLeftPx = BlockConfig.horizontalMarginPx
            widget.paddingRightPx = BlockConfig.horizontalMarginPx
            widget.paddingBottomPx  = BlockConfig.paragraphMarginPx
            widget.paddingTopPx = BlockConfig.topMarginPx
            widget.onLinkClick = this.onLinkClick
            BlockConfig.headerFont?.let {
                widget.fontRes = it
            }
            widget.textSizePx = (BlockConfig.headerFontSize(block.size ?: 6)).getDp()
            widget.text = block.text ?: ""
            return widget
        }

        /**
         * Unlike headers, paragraphs use textColor, lineSpacing, the regular font and
         * paragraphTopPx/paragraphBottomPx. The block text is passed on unchanged, with null
         * becoming empty.
         */
        fun renderParagraph(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
            val widget = BlockLabelWidget()
            widget.linkColor = widget.etColor(BlockConfig.linkColor)
            widget.textColorRes = BlockConfig.textColor
            widget.linespacingMultiplier = BlockConfig.lineSpacing
            widget.backgroundColorRes = BlockConfig.backgroundColor
            widget.paddingLeftPx  = BlockConfig.horizontalMarginPx
            widget.paddingRightPx = BlockConfig.horizontalMarginPx
            widget.paddingBottomPx = BlockConfig.paragraphBottomPx
            widget.paddingTopPx = BlockConfig.paragraphTopPx
            widget.onLinkClick = this.onLinkClick
            BlockConfig.regularFont?.let {
                widget.fontRes = it
            }
            widget.text = block.text ?: ""
            return widget
        }

        /**
         * blocks is the output of getBlocksUntil and starts with the tableStart block. Header and
         * cell blocks collect into the current row, and a rowEnd closes the row if it is
         * non-empty. Everything else, including tableStart, is skipped, and cells with no rowEnd
         * after them never reach rows.
         */
        fun renderTable(blocks: ArrayList<Block>?): ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            val widgetList = ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
            var rows = ArrayList<ArrayList<Block>>()
            var row = ArrayList<Block>()
            //split rows
            if (blocks != null) {
                for (b in blocks) {
                    if (b.type == BlockType.tableHeader || b.type == BlockType.tableCell) {
                        row.add(b)
                    } else if (b.type == BlockType.rowEnd) {
                        if (row.size > 0) {
                            rows.add(row)
                            row = ArrayList()
                        }
                    }
                }
            }
            // find max column number
            val maxColumns = rows.map { it.size }.maxOrNull()
            // With no complete row, maxColumns is null and an empty list is returned, without even
            // the trailing space.
            if (maxColumns != null) {
                var colWidths: IntArray = IntArray(maxColumns)
                for(row in rows) {
                    for ((coln, cell) in row.withIndex()) {
                        // Each row writes its cells' widths over those of earlier rows, using -1
                        // for a missing width, so rows [[1, 2], [null]] give [-1, 2]. Weights are
                        // set only when some column ends up with a width.
                        colWidths[coln] = cell.width ?: -1
                    }
                }

                var columnWidgets = arrayListOf<ArrayList<ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>>>()
                // create widgets for each row/column
                for (row in rows) {
                    // getTableColumnWidgets empties each row list as it goes, so rows cannot be
                    // reused afterwards.
                    val widgets = getTableColumnWidgets(row)
                    columnWidgets.add(widgets)
                }

                val widget = BlockTableWidget()
                widget.gridArray = columnWidgets
                if (colWidths.any { it != -1 }) {
                    widget.weights = colWidths
                }
                widget.backgroundColorRes = BlockConfig.backgroundColor
                widget.paddingLeftPx = BlockConfig.horizontalMarginPx
                widget.paddingRightPx = BlockConfig.horizontalMarginPx
                widget.paddingTopPx = BlockConfig.topMarginPx
                widget.paddingBottomPx  = BlockConfig.topMarginPx

                widgetList.add(widget)
                // Every rendered table is followed by a space widget of spacePx.
                widgetList.add(renderSpace())
            }
            return widgetList
        }

        /**
         * Returns one widget list per cell in column order and removes the cells from blocks. A
         * cell with no children still gets an empty list, which keeps column positions aligned.
         * Inside cells, headers and paragraphs lose all padding and images use the table variant.
         */
        fun getTableColumnWidgets(blocks: ArrayList<Block>): ArrayList<ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>> {
            val res = ArrayList<ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>>()
            while (blocks.size > 0) {
                val b = blocks.removeAt(0)
                // Children are copied into a new list, so consuming them (including by a nested
                // list's getBlocksUntil) leaves the cell's own blocks intact.
                val blocksofB = ArrayList(b.blocks ?: listOf())
                res.add(arrayListOf())
                while (blocksofB.isNotEmpty()) {
                    val block = blocksofB.removeAt(0)
                    val tableWidget = renderCustomWidget?.renderCustomTableWidget(block)
                    if (tableWidget != null) {
                        res.last().add(tableWidget)
                    } else {
                        when (block.type) {
                            BlockType.headers -> {
                                val widget = renderHeader(block)
                                widget.paddingBottomPx = 0
                                widget.paddingTopPx  = 0
                                widget.paddingLeftPx  = 0
                                widget.paddingRightPx  = 0
                                res.last().add(widget)
                            }
                            BlockType.horizontalLine -> {
                                res.last().add(renderHorizontalLine())
                            }
                            BlockType.paragraph -> {
                                val widget = renderParagraph(block)
                                widget.paddingBottomPx = 0
                                widget.paddingTopPx  = 0
                                widget.paddingLeftPx  = 0
                                widget.paddingRightPx  = 0
                                res.last().add(widget)
                            }
                            BlockType.orderedListStart, BlockType.unorderedListStart -> {
                                // The search for the list end runs over the cell's remaining
                                // child blocks.
                                res.last().addAll(renderList(getBlocksUntil(block, blocksofB, if (block.type == BlockType.unorderedListStart) BlockType.unorderedListEnd else BlockType.orderedListEnd ), block.type == BlockType.orderedListStart))
                            }
                            BlockType.image -> {
                                res.last().add(renderImage(block, true))
                            }
                            BlockType.space -> {
                                res.last().add(renderSpace(block))
                            }
                            else -> {
                                // Unhandled types inside a cell are skipped the same way as at top
                                // level.
                                println("xxx neznamy block type")
                            }
                        }
                    }
                }
            }
            return res
        }

        /**
         * blocks is the output of getBlocksUntil, so index 0 is the start marker and only listItem
         * blocks yield widgets. Each item gets listLeftMarginPx on the left, topMarginPx above and
         * nothing below. A trailing space widget is always added, even for null or empty input.
         */
        fun renderList(blocks: List<Block>?, isOrdered: Boolean): ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            val widgetList = ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
            blocks?.forEachIndexed { i, block ->
                if (block.type == BlockType.listItem) {
                    val widget = BlockListItemWidget()
                    widget.paddingLeftPx  = BlockConfig.listLeftMarginPx
                    widget.paddingRightPx = BlockConfig.horizontalMarginPx
                    widget.paddingBottomPx = 0
                    widget.paddingTopPx  = BlockConfig.topMarginPx
                    widget.linespacingMultiplier = BlockConfig.lineSpacing
                    widget.backgroundColorRes = BlockConfig.backgroundColor
                    widget.textColorRes = BlockConfig.textColor
                    widget.linkColor = BlockConfig.linkColor
                    widget.text = block.text ?: ""
                    widget.fontRes = BlockConfig.regularFont
                    // Ordered prefixes use the text colour and the regular font; bullets use the
                    // link colour and listBulletFont.
                    widget.prefixColorRes = if (isOrdered) BlockConfig.textColor else BlockConfig.linkColor
                    // index 0 is the list start block, so items are numbered from 1
                    widget.prefixText = if (isOrdered) "$i. " else "●"
                    widget.prefixFontRes = if (isOrdered) BlockConfig.regularFont else BlockConfig.listBulletFont

                    widgetList.add(widget)
                }
            }
            val widget = SpaceWidget()
            widget.heightPx = BlockConfig.spacePx
            widgetList.add(widget)
            return widgetList
        }
    }
}
