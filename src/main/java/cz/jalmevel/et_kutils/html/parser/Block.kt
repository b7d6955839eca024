package cz.jalmevel.et_kutils.html.parser

/**
 * One block of parsed HTML, as it goes into the block JSON and back out of it: a paragraph,
 * header, image, list or table marker, or a table cell holding its own blocks.
 */
class Block(
    var type: BlockType,
    var text: String? = null,
    /** Header level, 1 for h1 to 6 for h6. */
    var level: Int? = null,
    var src: String? = null,
    var url: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    /** Blocks inside a table cell. */
    content: List<Block>? = null
) {
    /** Blocks inside a table cell. */
    var blocks: MutableList<Block>? = content?.toMutableList()

    /** The header level under the name the renderer reads it by. */
    val size: Int?
        get() = level
}
