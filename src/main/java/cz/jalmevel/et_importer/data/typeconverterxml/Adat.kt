package cz.jalmevel.et_importer.data.typeconverterxml

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date format of the preparator XML, e.g. 24.12.2020 18:30:00.
 */
object Adat {
    /**
     * A new instance on each call, because SimpleDateFormat is not thread safe.
     */
    fun createDateFormat(): SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
}
