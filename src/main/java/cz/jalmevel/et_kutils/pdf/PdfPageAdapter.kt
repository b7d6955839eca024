/*
 * Shows a PDF in a RecyclerView. The renderer opened on the descriptor at construction gives the
 * item count. Each bind opens its page, renders it into a new bitmap as wide as the display and
 * sets it on the holder's image. close releases the renderer, then the descriptor.
 */
package cz.jalmevel.et_kutils.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import java.io.IOException

/**
 * One page of the PDF per item, rendered to a bitmap as wide as the list. Owns the descriptor:
 * call [close] when done.
 */
class PdfPageAdapter @Throws(IOException::class) constructor(
    private val inflater: LayoutInflater,
    private val fd: ParcelFileDescriptor
) : RecyclerView.Adapter<PdfPageAdapter.PageHolder>() {

    private val renderer = PdfRenderer(fd)

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Throws when the inflated layout has no pdfPageImageView.
        val image: ImageView = view.findViewById<ImageView>(R.id.pdfPageImageView)!!
    }

    override fun getItemCount(): Int = renderer.pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(inflater.inflate(R.layout.pdf_page_item, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val width = holder.itemView.resources.displayMetrics.widthPixels
        // Only one page may be open at a time, so it is closed before this returns.
        renderer.openPage(position).use { page ->
            val height = (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            // Height keeps the page's aspect ratio and is computed in Long: e.g. width 1080 and a
            // 612 by 792 page give 1080 * 792 / 612 = 1397. A zero page width or a zero result is
            // raised to 1.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Pages have no background of their own.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            holder.image.setImageBitmap(bitmap)
        }
    }

    fun close() {
        renderer.close()
        try {
            fd.close()
        } catch (e: IOException) {
            // already closed by the renderer
        }
    }
}
