/*
 * Moshi model of a survey: pages hold elements, and every field and list entry may be null.
 */
package cz.jalmevel.et_kutils.model

import com.squareup.moshi.Json

/**
 * A survey in SurveyJS JSON form: pages of question elements.
 */
data class Survay(
    val locale: String? = null,
    val pages: List<Page?>? = null
)

/**
 * One page of a [Survay].
 */
data class Page(
    val name: String? = null,
    val elements: List<Element?>? = null
)

/**
 * One question. [correctAnswer] is a single choice (String) or, for checkboxes, a list of them.
 */
data class Element(
    val type: Type? = null,
    val name: String? = null,
    val commentText: String? = null,
    val correctAnswer: Any? = null,
    val choices: List<String>? = null,
    val defaultValue: Int? = null
)

/**
 * Question types, by their SurveyJS names.
 */
enum class Type {
    /**
     * Moshi matches these names against the JSON type value; a value with no matching name fails
     * decoding.
     */
    @Json(name = "radiogroup") RADIO_GROUP,
    @Json(name = "checkbox") CHECKBOX,
    @Json(name = "text") TEXT,
    @Json(name = "rating") RATING
}
