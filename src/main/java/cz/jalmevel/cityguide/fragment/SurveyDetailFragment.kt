/*
 * Shows a survey item as a list of question widgets and lets the user send their answers together
 * with an email address. showData passes the guid from the arguments into the view model and
 * watches itemEager. Each new item is stored in item, and logic then rebuilds the widget list and
 * sets itemGuid. The Send menu action reads that itemGuid and the sent flag in CityguidePrefs to
 * decide whether to open the email dialog. After a valid address is entered, sendResult builds the
 * request from the stored answers, and afterSent marks the survey as sent and leaves the screen.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale

class SurveyDetailFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Stays null until logic has run for a loaded item, so the menu action and sendResult do
     * nothing before the data arrives.
     */
    var itemGuid: Long? = null
    /**
     * Latest value from itemEager; sendResult reads its title and first date from here.
     */
    var item: ItemFull? = null


    companion object {
        const val SECTION_COLOR = "SECTION_COLOR"

        /**
         * Both values go into the arguments Bundle: showData reads "itemGuid" and onCreate reads
         * SECTION_COLOR.
         */
        fun newInstance(itemGuid: Long, sectionColor: Int): SurveyDetailFragment {
            return SurveyDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong("itemGuid", itemGuid)
                    putInt(SECTION_COLOR, sectionColor)
                }
            }
        }
    }


    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        with (activity as MainActivity) {
            supportActionBar?.title = appContext.getString(R.string.detail)
            handleBottomNavigation(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val menuTitle = appContext.getString(R.string.send)
        val menuIcon = Icon("assets://send", appContext.getETColor(R.color.toolbarMenuItemTint)).getDrawable()

        // The click is ignored while itemGuid is null or the survey is already marked as sent, so
        // the dialog can lead to at most one successful send.
        createMenuItem(menuTitle, menuIcon) {
            itemGuid?.let { itemGuid ->
                if (!CityguidePrefs.isSurveySent(itemGuid))
                    showDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt gives 0 if the key is absent. sectionColorDark is that color passed
            // through ColorsUtils.darken with 12.
            val color = it.getInt(SECTION_COLOR)
            sectionColor = color
            sectionColorDark = ColorsUtils.darken(color, 12)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Depends on onCreate having set sectionColor already, which the fragment lifecycle order
        // guarantees.
        with(view) { findViewById<ProgressBar>(R.id.progressBar) }.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        // The loading state stays until logic calls hideLoading.
        w.showLoading()
    }

    private fun logic() {
        val item = item ?: return
        val model = MyDynamicWidgetListModel()
        this.itemGuid = item.guid
        // Read once per rebuild and passed negated to every question widget.
        val isSended = this.itemGuid?.let { CityguidePrefs.isSurveySent(it) } ?: false

        val title = item.title
        title?.let { model.add(W.detailHeaderWidget(it).apply {setPaddingBottomPx(0)}) }
        val subTitle = item.subtitle
        subTitle?.let {
            model.add(TextWidget().apply {
                setText(it)
                setPaddingTopPx(0)
                setPaddingBottomPx(0)
            })
        }

        // Grouping below relies on this sort order. For example, sortIndex order Q, A, A, Q, A
        // gives two question widgets, with two answers and one answer.
        val questionsAndAnswers = extractAttrs(item, AttributeType.SURVEY_QUESTION, AttributeType.SURVEY_ANSWER).sortedBy { it.sortIndex }
        if (questionsAndAnswers.isNotEmpty()) {
            var questionWithAnswers: QuestionWithAnswers? = null
            for (qAndA in questionsAndAnswers) { // musí být vždycky posloupnost: QUESTION, ANSWER, ANSWER, ANSWER, QUESTION, ANSWER ...
                // An answer that comes before any question matches neither branch and is dropped.
                when {
                    qAndA.type == AttributeType.SURVEY_QUESTION.value -> {
                        // A new question closes the previous group and adds it. The last group is
                        // added after the loop.
                        if (questionWithAnswers != null) {
                            model.add(W.surveyQuestionWidget(questionWithAnswers, item.guid, !isSended))
                            model.add(W.separatorWidget())
                        }
                        // A question or answer without text throws, so malformed item data stops
                        // the rebuild.
                        questionWithAnswers = QuestionWithAnswers(qAndA.text ?: throw IllegalStateException("Wrong XML: Question without text.\n $qAndA"))
                    }
                    qAndA.type == AttributeType.SURVEY_ANSWER.value && questionWithAnswers != null -> {
                        // If answers is null, the answer is skipped without error.
                        questionWithAnswers.answers?.add(qAndA.text ?: throw IllegalStateException("Wrong XML: Answer without text.\n $qAndA"))
                    }
                }
            }
            if (questionWithAnswers != null) {
                model.add(W.surveyQuestionWidget(questionWithAnswers, item.guid, !isSended))
                model.add(W.separatorWidget())
            }
        }

        // Replaces the whole list on each emission. If adapter is null, nothing is shown, but
        // loading is still hidden.
        w.adapter?.updateData(model)
        w.hideLoading()
    }

    override fun showData() {
        // Scoped to this fragment, so the view model lives as long as the fragment.
        val viewModel = ViewModelProviders.of(this).get(CityguideViewModel::class.java)
        // Returns only when arguments is null. A missing key gives 0, which is still posted.
        val itemGuid = arguments?.getLong("itemGuid") ?: return
        viewModel.itemGuid.postValue(itemGuid)
        // Every emission of itemEager replaces item and rebuilds the list.
        viewModel.itemEager.observe(this, Observer {
            item = it
            logic()
        })
    }

    @Deprecated("opakuje se v detailu")
    /** vyfiltruje attributy */
    fun extractAttrs(item: ItemFull?, vararg types: AttributeType): List<Attribute> {
        item ?: return emptyList()
        // Compares each attribute's raw type with the values of the given types. A null item or
        // null attribute list gives an empty list.
        return item.attributes?.filter { it.type in types.map {it.value} }.orEmpty()
    }

    private fun showDialog() {
        val editText = EditText(activity)
        editText.setHint(R.string.survey_enter_email)
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val lParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lParams.marginStart = 20.getDp()
        lParams.marginEnd = 20.getDp()
        editText.layoutParams = lParams

        val frameLayout = LinearLayout(requireContext())
        frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameLayout.addView(editText)

        // Prefilled with the signed-in email when there is one, otherwise left empty.
        editText.setText(FirebaseAuthUtils.getEmail() ?: "")

        val dialog = activity?.let {
            AlertDialog.Builder(it)
                .setTitle(R.string.survey_sending_answers)
                .setView(frameLayout)
                .setPositiveButton(R.string.survey_send) { _, _ ->
                    val email = editText.text.toString()
                    // An invalid address only shows a toast. The user must reopen the dialog from
                    // the menu to try again.
                    if (isEmail(email))
                        sendResult(email)
                    else {
                        val toast = Toast.makeText(appContext, R.string.survey_valid_email_or_login, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                .setNegativeButton(appContext.getString(R.string.back), null)
                .create()
        }
        dialog?.show()
    }

    private fun sendResult(email: String) {
        val itemGuid = itemGuid ?: return
        // The end date is formatted with the device's default locale and time zone, for example as
        // day.month.year followed by hours:minutes:seconds.
        val FMT_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss"

        // get datum ukončení
        val date = item?.dates?.firstOrNull()
        // Each early return here, and those for the title and stored answers below, abandons the
        // send without showing any message.
        val finishDateOfSurvey = date?.endDate ?: return
        val utcFormat = SimpleDateFormat(FMT_DD_MM_YYYY_HH_MM_SS, Locale.getDefault())
        val finishDate = utcFormat.format(finishDateOfSurvey)

        // get title survaye
        val title = item?.title ?: return

        // výsledky na map<String, String>: questions[i] = otázka, answers[i] = odpověď
        val resultsMap = (CityguidePrefs.getSurveyForGuid(itemGuid) ?: return).let { res ->
            val map = LinkedHashMap<String, String>()
            // Stored answers {Q1 to A, Q2 to B} become questions[0]=Q1, answers[0]=A,
            // questions[1]=Q2, answers[1]=B. The LinkedHashMap keeps the entry order of the map
            // returned by prefs.
            res.entries.forEachIndexed { idx, (k, v) ->
                map["questions[$idx]"] = k
                map["answers[$idx]"] = v
            }
            map
        }

        // The response is observed with this fragment as the lifecycle owner, so it is handled
        // only while the fragment is active.
        CityguideClient.surveyInstance.sendSurvey(c.getSurveysUrl(), email, title, resultsMap, finishDate, OneSignalUtils.getId())
            .observe(this, Observer { response ->
                when (response) {
                    is ApiSuccessResponse -> {
                        val toast = Toast.makeText(appContext, appContext.getString(R.string.survey_successfully_sent), Toast.LENGTH_SHORT)
                        toast.show()
                        afterSent()
                    }
                    is ApiErrorResponse -> {
                        // A 403 shows the server's own error message. Any other error code shows
                        // the generic connection message.
                        if (response.errorCode != HttpURLConnection.HTTP_FORBIDDEN) {
                            val toast = Toast.makeText(appContext, appContext.getString(R.string.survey_failed_to_send_connection), Toast.LENGTH_SHORT)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(appContext, response.errorMessage, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    else -> {
                        val toast = Toast.makeText(appContext, appContext.getString(R.string.survey_failed_to_send_connection), Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            })
    }

    /**
     * Marking the survey as sent means later rebuilds pass the sent state to the widgets, and the
     * menu no longer opens the dialog.
     */
    private fun afterSent() {
        itemGuid?.let {
            CityguidePrefs.addSendedSurvayForGuid(it)
            CityguidePrefs.itemOpened(it)
        }
        activity?.onBackPressed()
    }

    fun isEmail(email: String): Boolean {
        if (email.isEmpty())
            return false
        val regex = Regex(".+@.+(\\..+)*")
        return regex.matches(email)
    }
}
