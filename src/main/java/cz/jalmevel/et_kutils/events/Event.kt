package cz.jalmevel.et_kutils.events

import android.util.Patterns

import java.util.Date

/**
 * One event a user proposes through the event form. Photos are kept as local paths, with the
 * thumbnail at the same index as its photo.
 */
class Event(
    var title: String? = null,
    var desc: String? = null,
    var category: String? = null,
    var place: String? = null,
    var placeNote: String? = null,
    var url: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var dateFrom: Date? = null,
    var dateTo: Date? = null,
    var imagePaths: ArrayList<String>? = arrayListOf(),
    var thumbnailPaths: ArrayList<String>? = arrayListOf()
) {
    /**
     * An event can be sent once it has a name, a description, a valid sender e-mail, both dates
     * and a position.
     */
    val isAllSet: Boolean
        get() = !title.isNullOrBlank() && !desc.isNullOrBlank() &&
                email?.let { Patterns.EMAIL_ADDRESS.matcher(it).matches() } == true &&
                dateFrom != null && dateTo != null && lat != null && lng != null
}
