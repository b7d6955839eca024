/*
 * Renders one survey question as a collapsible header over a group of radio buttons, one button
 * per answer. Each bind reloads the stored answer for itemGuid from CityguidePrefs, rebuilds the
 * buttons and checks the one that matches. Choosing a button writes that answer back under the
 * question text. The expanded flag is shared between bind, which shows or hides the group without
 * animation, and the header click, which toggles it with an animation, so a rebind keeps the last
 * open or closed state.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.widget.CompoundButtonCompat
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_survey_question.view.*

class SurveyQuestionWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_survey_question
    var questionWitAnswers: QuestionWithAnswers? = null
    var expanded: Boolean = false
    var itemGuid: Long? = null
    var selectedAnswer: String? = null
    var tintColor: Int? = null
    var isEnable: Boolean = true

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        // With no itemGuid, selectedAnswer keeps whatever value it already had instead of being
        // reloaded from the stored survey.
        itemGuid?.let {
            selectedAnswer = CityguidePrefs.getSurveyForGuid(it)?.get(questionWitAnswers?.question)
        }

        v.titleTextView.text = questionWitAnswers?.question
        tintColor?.let {
            v.titleTextView.setTextColor(it)
        }
        // Bind rebuilds every button, so clearing first stops a repeated bind on the same view
        // from stacking a second set of answers.
        v.itemsRadioGroup.removeAllViews()
        // Unchecked / checked button colors; both gray when the question is disabled
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked))
        // With isEnable true, the checked color is tintColor and the unchecked color is
        // gray_darker.
        val colors: IntArray? = if (isEnable) tintColor?.let {
            intArrayOf(
                    appContext.getETColor(R.color.gray_darker),
                    it
            )
        } else {
            intArrayOf(
                    appContext.getETColor(R.color.gray_darker),
                    appContext.getETColor(R.color.gray_darker)
            )
        }
        val colorStateList = ColorStateList(states, colors)
        questionWitAnswers?.answers?.forEach { answer ->
            val rB = RadioButton(v.itemsRadioGroup.context)
            // Both -1 values are MATCH_PARENT, so each button spans the group's width.
            val rBParams = LinearLayout.LayoutParams(-1,-1)
            rB.layoutParams = rBParams
            CompoundButtonCompat.setButtonTintList(rB, colorStateList)
            rB.text = answer
            rB.isEnabled = isEnable
            // The listener is attached before the button is checked below, so restoring the stored
            // answer also fires it and saves that same answer again.
            rB.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // Without itemGuid a tap still checks the button, but neither selectedAnswer
                    // nor the stored survey changes.
                    itemGuid?.let {
                        selectedAnswer = buttonView?.text.toString()
                        val question = questionWitAnswers?.question ?: ""
                        CityguidePrefs.addSurvayForGuid(it, question, buttonView.text.toString())
                    }
                }
            }
            v.itemsRadioGroup.addView(rB)
            // Checking only after addView lets the RadioGroup track this button as its checked
            // child. For example, a stored "Yes" among the answers "Yes" and "No" leaves only the
            // first button checked.
            rB.isChecked = answer == selectedAnswer
        }
        // The initial state is applied without animation, and only the arrow for the expanded
        // state gets tintColor.
        if (expanded) {
            v.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
            v.itemsRadioGroup.visibility = View.VISIBLE
        } else {
            v.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
            v.itemsRadioGroup.visibility = View.GONE
        }
        v.titleLinearLayout.setOnClickListener {
            // Flipping the field, not just the view, lets a later bind restore the same open or
            // closed state.
            expanded = !expanded
            if (expanded) {
                v.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
                v.itemsRadioGroup.expand()
            } else {
                v.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                v.itemsRadioGroup.collapse()
            }
        }
    }
}
