/*
 * Parses survey JSON with Moshi and turns the first page of a survey into a list of widgets, one
 * for each element of a supported type. getSurwayFromJson produces the Survay that
 * getModelForSurvay reads. A null survey, null or empty pages, a null first page or null elements
 * all give an empty model rather than an error.
 */
package cz.jalmevel.et_kutils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.model.Survay
import cz.jalmevel.et_kutils.model.Type
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.CheckBoxSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RadioButtonSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RatingSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.TextSurvayWidget

class SurvayUtils {

    companion object {

        fun getSurwayFromJson(json: String): Survay? {
            // KotlinJsonAdapterFactory lets Moshi fill Kotlin classes by reflection, and a new
            // Moshi is built on every call; fromJson returns null for a JSON null and throws on
            // malformed input.
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val jsonAdapter: JsonAdapter<Survay> = moshi.adapter(Survay::class.java)
            return jsonAdapter.fromJson(json)
        }

        fun getModelForSurvay(survay: Survay?): MyDynamicWidgetListModel {
            val tmmpList = MyDynamicWidgetListModel()
            var counter = 0
            survay?.pages?.let { pages ->
                if (pages.isNotEmpty()) {

                    // Only the first page is used; any later pages are ignored.
                    pages[0]?.let { page ->
                        page.elements?.let { els ->
                            for (e in els) {
                                // null elements are skipped and not counted
                                val el = e ?: continue
                                el.let {
                                    // Element types other than these four add no widget.
                                    when (it.type) {
                                        Type.RADIO_GROUP -> tmmpList.add(RadioButtonSurvayWidget(counter).apply { element=el })
                                        Type.CHECKBOX -> tmmpList.add(CheckBoxSurvayWidget(counter).apply { element=el })
                                        Type.TEXT -> tmmpList.add(TextSurvayWidget(counter).apply { element=el })
                                        Type.RATING -> tmmpList.add(RatingSurvayWidget(counter).apply { element=el })
                                        else -> {}
                                    }
                                    // counter advances for every non-null element, including
                                    // unsupported ones, so for the elements RADIO_GROUP, an
                                    // unsupported type and TEXT the two widgets get 0 and 2.
                                    counter++
                                }
                            }
                        }
                    }
                }
            }

            return tmmpList
        }
    }
}
