/*
 * Drives an SMS notification sign-up screen whose content depends on two stored values,
 * CityguidePrefs.userForSMS and CityguidePrefs.SMSCode. showData loads the topic list and then
 * renders one of three widget lists. With no stored user it shows a registration form; with a
 * stored user but no code it shows a pending view offering code verification; with both it shows a
 * verified view for changing topics or deleting the account. Each network callback (registration,
 * code verification, logout) updates those two stored values and then calls showData again, so the
 * visible screen follows the stored state. Checked topics and the consent switch are read back
 * from the adapter's current model, not kept in fields.
 */
package cz.jalmevel.cityguide.fragment

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationTopic
import cz.jalmevel.cityguide.repository.SMSRegistrationRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.TopicSwitchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

class SMSRegistrationFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.sms_registration_title)

    companion object {
        // Tag that marks the consent switch, so isAllSet can pick it out from the other switch
        // widgets in the model.
        const val AGREEMENTS_CUSTOM_ID = "AGREEMENTS_CUSTOM_ID"
    }

    /**
     * Created at construction, before the fragment is attached, so labels come from appContext;
     * the fragment's own getString would throw while it is detached. The same instance is added on
     * every showRegistration call, which resets its text.
     */
    val nameW = W.getEditTextWidget(
        appContext.getString(R.string.nickname),
        "",
        InputType.TYPE_CLASS_TEXT,
        EditorInfo.IME_ACTION_DONE,
        object : IEditTextDelegate {
            override fun afterTextChanged(name: String, valid: Boolean) {
                refreshLoginButton()
            }
        }
    ).apply {
        setPaddingTopPx(0.getDp())
        // The nickname is optional and isAllSet never checks it, but each edit still re-evaluates
        // the registration button.
        setRequired(false)
    }

    /**
     * Required field: its non-blank text is one of the three conditions isAllSet checks, and
     * registration sends it as the phone number.
     */
    val phoneW = W.getEditTextWidget(
        appContext.getString(R.string.phone),
        "",
        InputType.TYPE_CLASS_NUMBER,
        EditorInfo.IME_ACTION_DONE,
        object : IEditTextDelegate {
            override fun afterTextChanged(name: String, valid: Boolean) {
                refreshLoginButton()
            }
        }
    ).apply {
        setPaddingTopPx(0.getDp())
        setRequired(true)
    }

    /**
     * Shared across renders like the input fields; it starts disabled and is enabled only through
     * refreshLoginButton once isAllSet passes.
     */
    val registrationButtonW = RoundedButtonWidget().apply {
        setFillColor(appContext?.getETColor(R.color.colorPrimary))
        setTextColorRes(R.color.white)
        setHeightPx(50.getDp())
        setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
        setRoundRadiusPx(30f.getDp())
        setOnClickListener { registration() }
        setEnable(false)
        setText(appContext.getString(R.string.registration))
    }

    /**
     * Calls super first, then casts to MainActivity to show the toolbar; a host of any other
     * activity type would throw here.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as MainActivity).showToolbar(title = sectionTitle)
    }

    /**
     * Every state change funnels through here. Topics are fetched anew each time, and the stored
     * user and code are read only once the fetch finishes, so changes made by earlier callbacks
     * are already visible.
     */
    override fun showData() {
        SMSRegistrationRepository().topics()?.observeOnceWhenFinished(
            this,
            Observer { resource ->
                if (resource.status == Status.LOADING) w.showLoading()
                else {
                    w.hideLoading()
                    // Success needs both SUCCESS status and no errorCode in the body; if topics is
                    // null, nothing is rendered and the previous list stays on screen.
                    if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                        resource.data?.topics?.let {
                            // Order of checks: no stored user gives the form, a user without a
                            // code gives the pending view, and both give the verified view.
                            // Example: after a first registration only userForSMS is set, so the
                            // pending view appears.
                            if(CityguidePrefs.userForSMS == null) showRegistration(it)
                            else if(CityguidePrefs.SMSCode == null) showRegistredUser()
                            else showVerifiedUser(it)
                        }
                    }
                    else if(resource.data?.errorCode != null){
                        // A server-reported error shows the server's own message and description,
                        // then the retry placeholder.
                        context?.showOkDialog(
                            resource.data?.message.toString(), resource.data?.description.toString())
                        showNoData()
                    } else if (resource.status == Status.ERROR_CONNECTION) {
                        // Connection failures get fixed texts instead of server text, and also end
                        // on the retry placeholder.
                        context?.showOkDialog(
                            getString(R.string.connection_error),
                            getString(R.string.connection_error_description)
                        )
                        showNoData()
                    } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                        context?.showOkDialog(
                            getString(R.string.error),
                            getString(R.string.unknown_error_description)
                        )
                        showNoData()
                    }
                }
            })
    }

    /**
     * Replaces the whole list with a single placeholder; tapping it reruns showData, the only
     * retry path after a failed topic load.
     */
    fun showNoData() {
        val model = MyDynamicWidgetListModel()
        model.add(NoDataWidget().apply {
            setOnClickListener { showData() }
            setIconRes(R.drawable.ic_refresh)
        })
        w.adapter?.updateData(model)
    }

    /**
     * Shows the stored user read-only and lets topic choices be changed. Refresh resubmits
     * registration with the stored phone, nickname and SMS code, and delete asks the server to log
     * the user out.
     */
    fun showVerifiedUser(topics: List<SMSRegistrationTopic>){
        val model = MyDynamicWidgetListModel()
        val savedUser = CityguidePrefs.userForSMS
        val refreshButton = RoundedButtonWidget().apply {
            setFillColor(appContext?.getETColor(R.color.colorPrimary))
            setTextColorRes(R.color.white)
            setHeightPx(50.getDp())
            setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
            setRoundRadiusPx(30f.getDp())
            setPaddingBottomPx(0)
            // savedUser is captured when the view is built, while the stored code is read at click
            // time.
            setOnClickListener { sendRegistration(savedUser?.phone ?: "", savedUser?.nickname ?: "", CityguidePrefs.SMSCode) }
            // Stays disabled until the checked topics differ from the stored user's topics.
            setEnable(false)
            setText(getString(R.string.refresh_sms))
        }
        model.add(W.detailHeaderWidget(getString(R.string.user)))
        model.add(W.getEditTextWidget(getString(R.string.name), savedUser?.nickname, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE).apply {
            setPaddingTopPx(0.getDp())
            setEditable(false)
        })
        model.add(W.getEditTextWidget(getString(R.string.phone), savedUser?.phone, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE).apply {
            setEditable(false)
        })
        topics.forEach {  topic ->
            val found = savedUser?.usersTopics?.firstOrNull { it?.id == topic.id}
            val topicW = TopicSwitchWidget(topic).apply {
                // A switch starts on when the stored user already has a topic with the same id.
                setChecked(found != null)
                setBackgroundColor(sectionColor)
                setOnCheckedChange { checked ->
                    val savedUser = CityguidePrefs.userForSMS
                    val savedTopics = savedUser?.usersTopics ?: null
                    val currentTopic = w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()?.filter { it.isChecked }
                    // newTopic: some checked topic has no match among the stored topics;
                    // deletedTopic on the next line: some stored topic is no longer checked.
                    var newTopic = currentTopic?.map { currentTopic ->  savedTopics?.firstOrNull { it?.id == currentTopic.topic?.id}  }?.any { it == null } == true
                    var deletedTopic = savedTopics?.map { savedTopic ->  currentTopic?.firstOrNull { it.topic?.id == savedTopic?.id}  }?.any { it == null } == true
                    // Enabled only with at least one topic checked and a real change. Example:
                    // stored {1,2}; checking 3 gives newTopic true, so enabled; unchecking 3 again
                    // gives neither flag, so disabled; unchecking all gives size 0, so disabled.
                    refreshButton.buttonEnable((currentTopic?.size?:0) > 0 && (newTopic || deletedTopic))
                }
            }
            model.add(topicW)
        }
        model.add(refreshButton)
        model.add(RoundedButtonWidget().apply {
            setFillColor(appContext?.getETColor(R.color.colorPrimary))
            setTextColorRes(R.color.white)
            setHeightPx(50.getDp())
            setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
            setRoundRadiusPx(30f.getDp())
            setPaddingBottomPx(0)
            setOnClickListener {
                // Confirmation comes before sendLogout; stored data is cleared only if the server
                // call succeeds or answers 404.
                context?.showYesNoDialog(getString(R.string.delete_user_data), appContext.getString(R.string.delete_user_description_part) + " ${savedUser?.phone}?", { _, _ ->
                    sendLogout()
                })
            }
            setEnable(true)
            setText(getString(R.string.delete_user_data2))
        })
        w.adapter?.updateData(model)
    }

    /**
     * Pending state: a user is stored but no code yet. Verify opens the code dialog. Delete,
     * unlike in the verified view, only clears local data and sends no request.
     */
    fun showRegistredUser() {
        val model = MyDynamicWidgetListModel()
        val savedUser = CityguidePrefs.userForSMS
        model.add(W.detailHeaderWidget(getString(R.string.user)).apply {
            setPaddingBottomPx(0.getDp())
        })
        model.add(W.getEditTextWidget(getString(R.string.name), savedUser?.nickname, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE).apply {
            setPaddingTopPx(0.getDp())
            setEditable(false)
        })
        model.add(W.getEditTextWidget(getString(R.string.phone), savedUser?.phone, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE).apply {
            setEditable(false)
        })
        model.add(W.baseTextWidget(getString(R.string.verify_sms_description)).apply {
            setLinespacingMultiplier(1.5f)
        })
        model.add(RoundedButtonWidget().apply {
            setFillColor(appContext?.getETColor(R.color.colorPrimary))
            setTextColorRes(R.color.white)
            setHeightPx(50.getDp())
            setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
            setRoundRadiusPx(30f.getDp())
            setPaddingBottomPx(0)
            setOnClickListener { showCheckCodeDialog() }
            setEnable(true)
            setText(getString(R.string.verify))
        })
        model.add(RoundedButtonWidget().apply {
            setFillColor(appContext?.getETColor(R.color.colorPrimary))
            setTextColorRes(R.color.white)
            setHeightPx(50.getDp())
            setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
            setRoundRadiusPx(30f.getDp())
            setPaddingBottomPx(0)
            setOnClickListener {
                context?.showYesNoDialog(getString(R.string.delete_user_data), appContext.getString(R.string.delete_user_description_part) + " ${savedUser?.phone}?", { _, _ ->
                    CityguidePrefs.userForSMS = null
                    CityguidePrefs.SMSCode = null
                    showData()
                })
            }
            setEnable(true)
            setText(getString(R.string.delete_user_data2))
        })
        w.adapter?.updateData(model)
    }

    /**
     * Form for a new sign-up; showData calls it only while no user is stored. The registration
     * button starts disabled, and every input change reruns refreshLoginButton.
     */
    fun showRegistration(topics: List<SMSRegistrationTopic>) {
        val model = MyDynamicWidgetListModel()
        val savedUser = CityguidePrefs.userForSMS
        model.add(W.baseTextWidget(getString(R.string.sms_registration_description)).apply {
            setPaddingBottomPx(0)
            setLinespacingMultiplier(1.5f)
        })
        // Reuses the field widget, resetting its text from the stored user and making it editable
        // again.
        model.add(nameW.apply {
            setTextValue(savedUser?.nickname)
            setEditable(true)
        })
        model.add(phoneW.apply {
            setTextValue(savedUser?.phone)
            setEditable(true)
        })
        model.add(W.detailHeaderWidget(appContext.getString(R.string.choose_favorite_cat) + " *").apply {
            setLinespacingMultiplier(1.5f)
            setPaddingBottomPx(10.getDp())
            setPaddingTopPx(32.getDp())
        })
        topics.forEach { topic ->
            val found = savedUser?.usersTopics?.firstOrNull { it?.id == topic.id}
            val topicW = TopicSwitchWidget(topic).apply {
                setChecked(found != null)
                setBackgroundColor(sectionColor)
                // Each toggle re-evaluates whether registration may be sent.
                setOnCheckedChange { refreshLoginButton() }
            }
            model.add(topicW)
        }
        model.add(W.baseTextWidget(appContext.getString(R.string.sms_registration_agreements_description)).apply {
            setLinespacingMultiplier(1.5f)
            setPaddingBottomPx(0.getDp())
        })
        model.add(SwitchWidget().apply {
            // isAllSet finds the consent switch among the widgets by this id.
            setCustomId(AGREEMENTS_CUSTOM_ID)
            setTitle(getString(R.string.agree_with_conditions))
            // Consent always starts unchecked, so the button stays disabled until the user turns
            // it on.
            setChecked(false)
            setBackgroundColor(sectionColor)
            setOnCheckedChange { refreshLoginButton() }
        })
        model.add(registrationButtonW)
        w.adapter?.updateData(model)
    }

    fun registration() {
        var topics: String = ""
        w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()?.forEach {
            if(it.isChecked){
               if(topics == ""){
                   topics = "${it.getTopic().id}"
               } else {
                   topics += ",${it.getTopic().id}"
               }
            }
        }
        // Missing text becomes an empty string; the code is null because no code exists yet at
        // first sign-up.
        sendRegistration((phoneW.getTextValue() ?: ""), (nameW.getTextValue() ?: ""), null)
    }

    /**
     * Builds an alert with a single text field; the entered code is verified together with the
     * stored phone number.
     */
    fun showCheckCodeDialog() {
        val alert = AlertDialog.Builder(requireContext())
        val layout: FrameLayout = FrameLayout(requireContext())
        val input = EditText(requireContext())
        layout.addView(input)
        layout.setPadding(20.getDp(), 0, 20.getDp(), 0)
        input.hint = getString(R.string.code)

        alert.setTitle(getString(R.string.verify))
        alert.setMessage(getString(R.string.sms_code_description))
        alert.setView(layout)
        alert.setPositiveButton(getString(R.string.verify)) { dialog, whichButton ->
            val value = input.text.toString()
            val savedUser = CityguidePrefs.userForSMS
            val body = CodeVerifyReq(savedUser?.phone ?: "", value)
            // The request runs only after the positive button is tapped, and its result is
            // observed by this fragment.
            SMSRegistrationRepository().codeVerify(body)?.observeOnceWhenFinished(this,Observer { resource ->
                if (resource.status == Status.LOADING) w.showLoading()
                else {
                    w.hideLoading()
                }
                if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                    // Success stores the returned user and the entered code, so showData moves to
                    // the verified view.
                    resource.data?.user?.let {
                        CityguidePrefs.userForSMS = it
                        CityguidePrefs.SMSCode = value
                        appContext.toast(getString(R.string.successfully_verified))
                        showData()
                    }
                }
                else if(resource.data?.errorCode != null){
                    when(resource.data?.errorCode){
                        403 -> { //forbidden -> forget the code
                            CityguidePrefs.SMSCode = null
                            showData()
                        }
                        404 -> { //not found -> logout
                            CityguidePrefs.SMSCode = null
                            CityguidePrefs.userForSMS = null
                            showData()
                        }
                    }
                    // The server's message is shown after any error code, including codes the when
                    // does not list.
                    context?.showOkDialog(
                        resource.data?.message.toString(), resource.data?.description.toString()) }
                else if (resource.status == Status.ERROR_CONNECTION) {
                    context?.showOkDialog(
                        getString(R.string.connection_error),
                        getString(R.string.connection_error_description)
                    )
                } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                    context?.showOkDialog(getString(R.string.error), getString(R.string.unknown_error_description))
                }
            })
        }
        alert.setNegativeButton(appContext.getString(R.string.cancel)) { _, _ -> }
        // The positive button exists only after show(), so it is disabled here; the watcher then
        // enables it whenever the input is not blank.
        val dialog = alert.show()
        val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.isEnabled = false
        input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                saveButton.isEnabled = !(s.isNullOrBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }
        })
    }

    fun refreshLoginButton() {
        // Called from the field delegates and the switch callbacks, so the button state follows
        // every edit.
        registrationButtonW.buttonEnable(isAllSet())
    }

    /**
     * Needs three things: a non-blank phone, at least one topic switch checked, and the consent
     * switch checked. Example: phone "123", one topic on, consent off gives false.
     */
    fun isAllSet(): Boolean {
        val atleastOneTopicChecked =
            w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()
                ?.firstOrNull { it.isChecked } != null
        val agreementsChecked =
            w.adapter?.model?.filterIsInstance<SwitchWidget>()?.any { it.isChecked && it.getCustomId() == AGREEMENTS_CUSTOM_ID } == true
        return (phoneW.getTextValue()?.isNotBlank() == true && atleastOneTopicChecked
                && agreementsChecked)
    }

    /**
     * Used both for first sign-up (code null) and for updating topics from the verified view
     * (stored code).
     */
    fun sendRegistration(phone: String, name: String, code: String?){
        var topicsIds = ""
        // Joins checked topic ids in model order with commas, e.g. checked ids 4 and 9 give "4,9";
        // with none checked the string stays empty.
        w.adapter?.model?.filterIsInstance<TopicSwitchWidget>()?.forEach {
            if(it.isChecked){
                if(topicsIds == ""){
                    topicsIds = "${it.getTopic().id}"
                } else {
                    topicsIds += ",${it.getTopic().id}"
                }
            }
        }
        SMSRegistrationRepository().registration(SMSRegistrationReq(phone,name,topicsIds, code)).observeOnceWhenFinished(
            this,
            Observer { resource ->
                if (resource.status == Status.LOADING) w.showLoading()
                else {
                    w.hideLoading()
                }
                if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                    // Stores the returned user but leaves SMSCode alone: after a first sign-up the
                    // pending view follows, after a topic update the verified view.
                    resource.data?.user?.let {
                        CityguidePrefs.userForSMS = it
                        showData()
                    }
                }
                else if(resource.data?.errorCode != null){
                    // Only 403 changes stored state here; the error dialog follows every server
                    // error code.
                    when(resource.data?.errorCode){
                        403 -> { //forbidden -> forget the code
                            CityguidePrefs.SMSCode = null
                            showData()
                        }
                    }
                    context?.showOkDialog(
                        getString(R.string.error), resource.data?.message.toString()) }
                else if (resource.status == Status.ERROR_CONNECTION) {
                    context?.showOkDialog(
                        getString(R.string.connection_error),
                        getString(R.string.connection_error_description)
                    )
                } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                    // Generic and authorization errors share one fixed message and leave stored
                    // state untouched.
                    context?.showOkDialog(getString(R.string.error), getString(R.string.unknown_error_description))
                }
            })
    }

    /**
     * Asks the server to delete the stored user, identified by its phone and the stored code.
     */
    fun sendLogout(){
        val smsCode = CityguidePrefs.SMSCode
        SMSRegistrationRepository().logout(CodeVerifyReq(CityguidePrefs.userForSMS?.phone, smsCode))?.observeOnceWhenFinished(this,Observer { resource ->
            if (resource.status == Status.LOADING) w.showLoading()
            else {
                w.hideLoading()
            }
            if (resource.status == Status.SUCCESS && resource.data?.errorCode == null) {
                // Only a clean success clears both values, which sends showData back to the
                // registration form.
                CityguidePrefs.userForSMS = null
                CityguidePrefs.SMSCode = null
                showData()
            }
            else if(resource.data?.errorCode != null){
                when(resource.data?.errorCode){
                    401 -> { //unauthorized -> forget the code
                        CityguidePrefs.SMSCode = null
                        showData()
                    }
                    404 -> { //not found -> logout
                        CityguidePrefs.SMSCode = null
                        CityguidePrefs.userForSMS = null
                        showData()
                    }
                }
                // Shown after any server error code, whether or not the when above changed stored
                // state.
                context?.showOkDialog(
                    resource.data?.message.toString(), resource.data?.description.toString()) }
            else if (resource.status == Status.ERROR_CONNECTION) {
                context?.showOkDialog(
                    getString(R.string.connection_error),
                    getString(R.string.connection_error_description)
                )
            } else if (resource.status == Status.ERROR || resource.status == Status.ERROR_AUTHORIZATION) {
                context?.showOkDialog(getString(R.string.error), getString(R.string.unknown_error_description))
            }
        })
    }
}
