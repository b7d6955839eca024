/*
 * Formats a question in bold HTML with each answer on a dash-prefixed line.
 */
package cz.jalmevel.cityguide

data class QuestionWithAnswers(val question: String, val answers: MutableList<String> = mutableListOf()) {
    fun print(): String {
        return "<b>$question</b><br />  - ${answers.joinToString("<br />  - ")}"
    }
}
