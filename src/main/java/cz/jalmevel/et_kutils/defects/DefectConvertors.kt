/*
 * Converts defect lists to and from JSON with Moshi.
 */
package cz.jalmevel.et_kutils.defects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Converts lists of defects to and from JSON strings. A null input returns null.
 */
class DefectConvertors {
    /**
     * The Kotlin reflection factory fills constructor defaults for fields missing from the JSON.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The parameterised type keeps the element type Defect, which a plain List class would lose.
     */
    private val listAdapter: JsonAdapter<List<Defect>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Defect::class.java))

    fun defectsToJson(defects: List<Defect>): String = listAdapter.toJson(defects)

    fun defectsFromJson(json: String?): List<Defect>? = json?.let { listAdapter.fromJson(it) }
}
