package cz.jalmevel.et_kutils.defects

/**
 * One defect report: what the user fills in on the defect form, or a ticket loaded from the
 * server. Unsent defects are kept as JSON in [DefectsPrefs], so every field has a default.
 */
class Defect(
    /**
     * A new defect takes the creation time, so each unsent defect keeps its own id in the prefs.
     */
    var id: Long = System.currentTimeMillis(),
    var title: String? = null,
    var subtitle: String? = null,
    var desc: String? = null,
    var email: String? = null,
    var category: String? = null,
    /**
     * Formatted time of the report, as shown in the form.
     */
    var time: String? = null,
    var address: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    /**
     * Id of the indoor map the position was picked on, null for a GPS position.
     */
    var mapId: String? = null,
    var imagePath: String? = null,
    var thumbnailPath: String? = null,
    /**
     * False for a defect that was already sent: the form then only shows it.
     */
    var editable: Boolean = true,
    var comments: List<DefectComment>? = null
) {
    /**
     * A defect can be sent once it has a name, a description, a photo and a position.
     */
    fun isAllSet(): Boolean =
        !title.isNullOrBlank() && !desc.isNullOrBlank() && !imagePath.isNullOrBlank() && lat != null && lng != null
}

/**
 * A comment the office added to a sent defect.
 */
class DefectComment(
    var dateText: String? = null,
    var text: String? = null
)
