/*
 * Shows a picked file as a row holding its name in a text field, an optional delete icon and a
 * button, and turns the picked Uri into a File. bind reads uri, name, hint and
 * onCloseClickListener, so these are set before binding. getFile copies content Uris into the app
 * cache directory and converts other Uris directly.
 */
package cz.jalmevel.cityguide.widget

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import androidx.core.net.toFile
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_file.view.*
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileWidget(
    idString : String = ""
    ) : MyDynamicWidget<DynamicViewHolder>(idString = idString) {

    override val viewLayoutId = R.layout.widget_file

    var hint: String?= null
    var textValue:String? = null
    var uri:Uri? = null
    var name:String? = null
    var onCloseClickListener :View.OnClickListener? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("hint") fun setHint(value: String?) { hint = value }
    /**
     * Computed on every read, so each access with a content Uri copies its bytes into the cache
     * again.
     */
    val file: File? @JvmName("fileOf") get() = getFile()
    @JvmName("uri") fun setUri(value: Uri?) { uri = value }
    @JvmName("name") fun setName(value: String?) { name = value }
    @JvmName("onCloseClickListener") fun setOnCloseClickListener(value: View.OnClickListener?) { onCloseClickListener = value }

    override fun bind(holder: DynamicViewHolder) {
        val row2 = holder.itemView
        uri?.let {
            // An explicit name wins; otherwise the provider's display name is looked up, which is
            // an empty string when none is found.
            textValue = name?:fileName(it)
            row2.textInputEditText.setText(textValue)
        }?: kotlin.run {
            textValue = null
            row2.textInputEditText.setText(textValue)
        }
        row2.textInputEditText.hint = hint
        row2.deleteImageView.visible(onCloseClickListener != null)
        row2.deleteImageView.setOnClickListener(onCloseClickListener)
        row2.button.visible(true)
        row2.button.setOnClickListener(onClickListener)
    }

    /**
     * Only DISPLAY_NAME is queried, so column 0 is that name. Returns an empty string when there
     * is no cursor or no row, and finally closes the cursor even on the early return.
     */
    fun fileName(uri:Uri):String{
        val returnCursor: Cursor =
            getAppContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null,null,null)?:return ""
        try {
            if (returnCursor.moveToFirst()) {
                return returnCursor.getString(0)
            }
        }finally {
            returnCursor.close()
        }
        return ""
    }

    // Content URIs are copied into the cache directory so they can be handed out as a File
    fun getFile():File?{
        uri?.let {
            return if (it.scheme == ContentResolver.SCHEME_CONTENT) {
                val inputStream: InputStream? = getAppContext().contentResolver?.openInputStream(it)
                val pdfContent = inputStream?.readBytes()
                val cacheDir = getAppContext().cacheDir
                // Taking .name keeps only the last path segment of the display name, for example
                // a/b/report.pdf becomes report.pdf.
                val file = File(cacheDir, File(fileName(it)).name)
                // Rejects names whose canonical path is not directly inside the cache directory,
                // for example .., which resolves to the cache's parent, and returns null instead.
                if (file.canonicalFile.parentFile != cacheDir.canonicalFile) return null
                if(file.exists()) file.delete()
                try {
                    val fos = FileOutputStream(file.path)
                    fos.write(pdfContent)
                    fos.close()
                }
                catch (e : Exception) {}
                file
            } else
                it.toFile()

        } ?: kotlin.run{
            return null
        }
    }
}
