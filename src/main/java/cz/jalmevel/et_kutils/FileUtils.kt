/*
 * Offers static file helpers through a companion object. getAllFilesInDir walks a directory tree
 * without recursion and returns only non-directory entries. deleteAllFilesOlderThan runs the age
 * check of deleteFileOlderThan on each of those files. openLocalPdf builds a view intent for a PDF
 * through a FileProvider URI.
 */
package cz.jalmevel.et_kutils

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Stack

class FileUtils {

    companion object {

        fun deleteFileOlderThan(file: File, amountOfCalendarTypes: Int = 0, calendarType: Int = Calendar.DAY_OF_YEAR) {

            val time = Calendar.getInstance()
            // The cutoff is now minus the given amount, so 7 with DAY_OF_YEAR means seven days
            // ago. With the default of 0 the cutoff is the current moment, so nearly any existing
            // file qualifies.
            time.add(calendarType, -1 * amountOfCalendarTypes)
            val lastModified = Date(file.lastModified())

            if (lastModified.before(time.time)) {
                // The boolean result of delete is ignored.
                file.delete()
            }

        }

        fun deleteAllFilesOlderThan(dir: File?, amountOfCalendarTypes: Int = 0, calendarType: Int = Calendar.DAY_OF_YEAR) {

            if (dir == null) {
                return
            }

            val files = getAllFilesInDir(dir)

            // Only files are passed on, so directories stay in place even when they end up empty.
            files?.forEach { f ->
                deleteFileOlderThan(f, amountOfCalendarTypes, calendarType)
            }

        }

        /**
         * Recursively collects all files in the folder and its subfolders.
         *
         * @param dir
         * The folder to search.
         */
        fun getAllFilesInDir(dir: File?): ArrayList<File>? {
            if (dir == null)
                return null

            val files = ArrayList<File>()
            val dirlist = Stack<File>()
            dirlist.clear()
            dirlist.push(dir)
            // Uses an explicit stack for a depth-first walk, so deep trees do not grow the call
            // stack, and the order of the result is not sorted.
            while (!dirlist.isEmpty()) {
                val dirCurrent = dirlist.pop()

                // listFiles gives null for a plain file or an unreadable directory, so those are
                // skipped, and passing a plain file returns an empty list.
                val fileList = dirCurrent.listFiles() ?: continue

                for (f in fileList) {
                    if (f.isDirectory)
                        dirlist.push(f)
                    else
                        files.add(f)
                }
            }
            return files
        }

        fun openLocalPdf(fileUri: String, authority: String) {
            val openPdfIntent: Intent

            openPdfIntent = Intent(Intent.ACTION_VIEW)

            val openPdfURI = FileProvider.getUriForFile(getAppContext(), authority, File(fileUri.replace("file://", "")))
            openPdfIntent.setDataAndType(openPdfURI, "application/pdf")
            // The read-permission flag lets the viewing app open the content URI, and NEW_TASK is
            // required when an activity is started from a non-activity context.
            openPdfIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY

            if (openPdfIntent.resolveActivity(getAppContext().packageManager) != null) {
                Intent.createChooser(openPdfIntent, getAppContext().getString(R.string.pdf_chooser_kutils))
            }
            startSafe(getAppContext(), openPdfIntent)
        }

    }
}
