/*
 * Merges runs of consecutive paragraph blocks into one paragraph whose texts are joined with <br>,
 * then squashes the children of each merged paragraph recursively. The first paragraph of a run is
 * kept and its text is edited in place.
 */
package cz.jalmevel.et_kutils.html.parser.transform

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType

class ParagraphSquasher {

    companion object {

        /** merges subsequent paragraph blocks to one */
        fun squashParagraphs(blocks: MutableList<Block>) : MutableList<Block> {
            val res = mutableListOf<Block>()
            var prev: Block? = null
            for (block in blocks) {
                if (block.type == BlockType.paragraph && prev == null) {
                    prev = block
                    continue
                }
                // A paragraph starts a run, and each later paragraph or space block appends "<br>"
                // plus its text, or nothing when the text is null. So [P "a", space, P "b", H]
                // becomes [P "a<br><br>b", H].
                if ((block.type == BlockType.paragraph || block.type == BlockType.space) && prev != null && prev.text != null) {
                    val prevText = prev?.text
                    val blockText = block.text ?: ""
                    if (prev != null)
                        prev.text = "$prevText<br>$blockText"
                }
                else {
                    if (prev != null) {
                        if (prev.blocks != null)
                            prev.blocks = squashParagraphs(prev.blocks!!)
                        res.add(prev)
                        prev = null
                    }
                    res.add(block)
                }
            }
            if (prev != null) {
                if (prev.blocks != null)
                    prev.blocks = squashParagraphs(prev.blocks!!)
                res.add(prev)
            }
            return res
        }
    }

}
