/*
 * Shows a survey screen built from a JSON definition held in the class: one page with a
 * single-choice, a multiple-choice, a free-text and a rating question. showData parses that JSON
 * into a Survay, keeps it in the survay field and turns it into a widget list for the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.et_kutils.SurvayUtils
import cz.jalmevel.et_kutils.getModel
import cz.jalmevel.et_kutils.model.Survay

class AdvancedSurveyFragment : BaseDynamicWidgetFragmentV2() {

    companion object {

        /**
         * Creates the fragment with an empty argument Bundle.
         */
        fun newInstance(): AdvancedSurveyFragment {
            val args = Bundle()
            val fragment = AdvancedSurveyFragment()

            fragment.arguments = args
            return fragment
        }
    }

    val mockJsonData = """{
 "locale": "cz",
 "pages": [
  {
   "name": "page1",
   "elements": [
    {
     "type": "radiogroup",
     "name": "Q1 radibutton",
     "commentText": "content text dfgdfgdfg",
     "correctAnswer": "item2",
     "choices": [
      "item1",
      "item2",
      "item3"
     ]
    },
    {
     "type": "checkbox",
     "name": "Q2 multiplechoice",
     "commentText": "contenttext dfgdfgdfg",
     "correctAnswer": [
      "item2",
      "item3"
     ],
     "choices": [
      "item1",
      "item2",
      "item3"
     ]
    },
    {
     "type": "text",
     "name": "Q3 textfield",
     "commentText": "content text Simple single input question"
    },
    {
     "type": "rating",
     "name": "Q4 rating",
     "commentText": "contentText dsfsfsdfsdf",
     "defaultValue": 5
    }
   ]
  }
 ]
}"""

    var survay: Survay? = null

    override fun showData() {
        // The JSON is parsed again on every showData call; a null result leaves the list
        // unchanged.
        survay = SurvayUtils.getSurwayFromJson(mockJsonData)

        survay?.let {
            val data = getModel(it)
            w.adapter?.updateData(data)
        }
    }

}
