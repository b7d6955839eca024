package cz.jalmevel.cityguide

import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Debug log manager, entries are written in developer and debug builds only
 */
object DebugLogManager {
    enum class Type(val filename: String) {
        GEOFENCE("geofence.txt"),
        BEACON_SCAN("beaconscan.txt")
    }

    /**
     * Appends new line into respective debug log for type
     */
    fun log(type: Type, msg: String) {
        if (DevPrefs.isDevOrDebug()) {
            // The pattern has no year, so entries from different years cannot be told apart; the
            // formatter is rebuilt on every call.
            val formatter = DateTimeFormat.forPattern("dd.MM. HH:mm:ss")
            val date = formatter.print(DateTime())
            val file = File(appContext.filesDir, type.filename)
            // Each message becomes one line prefixed by its timestamp, so a newline inside msg
            // splits it across lines when read back.
            file.appendText("$date: $msg\n")
        }
    }

    /**
     * Clears selected debug log
     */
    @Throws(IOException::class)
    fun clearLog(type: Type) {
        val file = File(appContext.filesDir, type.filename)
        // Truncates the file to empty rather than deleting it, and creates it if it does not exist
        // yet.
        file.writeText("")
    }

    /**
     * Reads debug logs
     */
    fun readLogs(type: Type): List<String> = readLogs(type.filename)

    /**
     * Reads debug logs from chosen filename
     */
    fun readLogs(filename: String): List<String> {
        val lines = mutableListOf<String>()
        try {
            // useLines closes the reader once all lines are collected.
            appContext.openFileInput(filename).bufferedReader().useLines { lines.addAll(it) }
        } catch (ex: FileNotFoundException) {
            // no log written yet, return what was read
        }
        // An empty list means either no log file yet or an empty one.
        return lines
    }
}
