/*
 * Shows the signed-in user's profile as a list of dynamic widgets, or a sign-in prompt when nobody
 * is signed in, and lets the user edit profile fields, pair or remove an MPLA card and sign out.
 * Every redraw goes through showData, which rebuilds the whole widget list inside an observer on
 * the view model's sectionsDashboard and hands it to the adapter of the widget provider w.
 * loadData, the auth state listener, sign-in results and each button that changes stored state all
 * call showData again. Profile state is shared through FirebaseAuth's current user and
 * CityguidePrefs, so the buttons refresh the screen by changing that state and then redrawing.
 * Card pairing ends in cardCreated, which fetches the card for a handle id, stores it in
 * CityguidePrefs and redraws.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.cityguide.model.getMaskedPan
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.CircleImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoNeutralDialog
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.util.Calendar
import java.util.TreeMap

import timber.log.Timber

/**
 * Implements MplaCardPickerDialogFragmentDelegate so a card handle id can be delivered back
 * through cardCreated.
 */
class ProfileFragmentEmailNotVerified : BaseDynamicWidgetFragmentV2(), MplaCardPickerDialogFragmentDelegate {

    /**
     * Resolved on first use and then reused by every auth check, listener registration and profile
     * update in this fragment.
     */
    val auth by lazy { FirebaseAuth.getInstance() }

    /**
     * Guards onViewCreated so the auth state listener is added only once per fragment instance,
     * even when the view is recreated while the fragment lives on.
     */
    var called = false
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Set only by newInstanceShouldLoadNewMplaCard and consumed once by loadData, which then
     * resets it to false.
     */
    var shouldLoadMplaCard = false

    /**
     * Widget provider that owns the recycler view and adapter; showData only builds widget lists
     * and passes them to w.adapter.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
            override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
                // Uses activity!!, so the adapter can only be created while the fragment is
                // attached to an activity.
                return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
            }

            override fun initAdditional() {
                recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            }

            // Draws the screen right away and again after the user record is reloaded, so a change
            // in email verification or a sign-out made elsewhere shows up without leaving the
            // screen.
            override fun loadData() {
                super.loadData()

                // Captured before reload so the completion listener can compare the old
                // verification flag with the refreshed one.
                val isVerified = auth.currentUser?.isEmailVerified ?: false

                // reload refreshes the current user from the server asynchronously; a second
                // redraw happens only if the user is now gone or the verification flag changed,
                // for example false before and true after.
                auth?.currentUser?.reload()
                        ?.addOnCompleteListener { task ->
                            if (auth?.currentUser == null || isVerified != auth.currentUser!!.isEmailVerified) {
                                showData()
                            }
                        }
                // Immediate draw from the cached user, which does not wait for the reload to
                // finish.
                showData()


                // A stored handle id is turned into a card only when the fragment was created
                // through the companion factory; without a stored id nothing is fetched.
                if (shouldLoadMplaCard) {
                    CityguidePrefs.mplaHandleId?.also { handleId ->
                        cardCreated(handleId)
                    }

                    // Reset so later calls to loadData on the same instance do not fetch the card
                    // again.
                    shouldLoadMplaCard = false
                }
            }
        }


    /**
     * Registers a listener that redraws as soon as Firebase reports a signed-in user with a
     * verified email; other auth changes do not redraw through this path.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this check every view recreation would stack another listener, and only the last
        // one would be kept in authStateListener for removal in onDestroy.
        if (called == false) {
            auth.addAuthStateListener(FirebaseAuth.AuthStateListener {
                if (auth.currentUser != null && auth.currentUser?.isEmailVerified == true) {
                    showData()
                }
            }.also { authStateListener = it })
            called = true
        }

    }

    /**
     * Removes the listener at fragment destruction rather than view destruction, matching its
     * registration once per instance; showData's catch covers calls that arrive while no view
     * exists.
     */
    override fun onDestroy() {
        authStateListener?.also { auth.removeAuthStateListener(it) }
        authStateListener = null
        super.onDestroy()
    }

    companion object {
        /**
         * Factory for opening the profile right after card pairing, so loadData loads the card
         * stored under CityguidePrefs.mplaHandleId.
         */
        fun newInstanceShouldLoadNewMplaCard(): ProfileFragmentEmailNotVerified {
            return ProfileFragmentEmailNotVerified().also {
                it.shouldLoadMplaCard = true
            }
        }
    }

    /**
     * Adds a settings item with a tinted asset icon whose click hands navigation to the navigator,
     * if one is set.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(
            title = appContext.getString(R.string.settings),
            drawable = Icon("assets://settings", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
        ) {
            navigator?.navigateToSettings()
        }
    }

    /**
     * Sets the toolbar title only when the host is MainActivity; other hosts keep their toolbar
     * unchanged.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.also {
            it.showToolbar(title = appContext.getString(R.string.profile))
        }
    }

    /**
     * Handles only the result of the FirebaseUI sign-in started from the logged-out layout; other
     * request codes reach just the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // IdpResponse.fromResultIntent returns null when the intent carries no response, which the
        // branch below treats as cancellation.
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)

            if (resultCode != RESULT_OK) {
                // Sign in failed. A null response means the user cancelled the sign-in flow.
                if (response == null) {
                    context?.also { context ->
                        Toast.makeText(context, appContext.getString(R.string.logging_interrupt), Toast.LENGTH_SHORT).show()
                    }
                } else if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                    context?.also { context ->
                        Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                context?.also { context ->
                    Toast.makeText(context, appContext.getString(R.string.successful_log_in), Toast.LENGTH_SHORT).show()
                }
            }

            // Redraws on every sign-in result, successful or not, so the layout matches the
            // current auth state.
            showData()
        }

    }

    /**
     * Rebuilds the whole list from scratch on each call; the signed-in branch shows editable
     * profile rows and action buttons, the other shows a sign-in prompt.
     */
    override fun showData() {
        try {
            activity?.getPreferences(Context.MODE_PRIVATE)

            val viewModel = ViewModelProviders.of(this).get(CityguideViewModel::class.java)
            // showData runs many times, so earlier observers are removed first; otherwise each
            // call would add one more observer and a single emission would rebuild the list
            // several times.
            viewModel.sectionsDashboard.removeObservers(viewLifecycleOwner)
            // The list is built inside the observer and reads the current user when data arrives,
            // not when showData is called.
            viewModel.sectionsDashboard.observe(viewLifecycleOwner, Observer { sn ->
                val user = auth?.currentUser


                // A signed-in user gets the profile form; a null user gets the sign-in layout in
                // the else branch.
                if (user != null) {
                    auth?.currentUser?.photoUrl

                    val list = MyDynamicWidgetListModel()


                    list.add(CircleImageWidget().also {


                        // Uses the account photo URL when there is one, otherwise the bundled
                        // profile drawable.
                        auth?.currentUser?.photoUrl?.also { uri ->
                            it.url = uri.toString()
                        } ?: run {
                            it.drawableRes = R.drawable.profil
                        }


                        it.scaleType = ImageView.ScaleType.FIT_CENTER
                        it.heightPx = getDp(100)
                        it.paddingTopPx = getDp(40)
                    })

                    // These widgets are created before the checks on profileShowTypes because the
                    // save button reads their values even when a row is not shown.
                    val etwFullName = W.getEditTextWidget(
                        appContext.getString(R.string.your_name),
                        FirebaseAuthUtils.name ?: ""
                    )

                    // Prefilled from CityguidePrefs; the save button writes its text back there.
                    val etwMplaRz = W.getEditTextWidget(
                        appContext.getString(R.string.spz),
                        CityguidePrefs.mplaRz ?: ""
                    ).also {
                        it.editable = true
                    }

                    // The initial selection is the stored gender if it matches a key of
                    // genderCategories, as done in getCategoryWidget.
                    val etwGender = getCategoryWidget(
                        appContext.getString(R.string.gender),
                        FirebaseAuthUtils.gender,
                        FirebaseAuthUtils.genderCategories
                    )

                    val etwBirth = W.getEditTextWidget(
                        appContext.getString(R.string.birth_date),
                        FirebaseAuthUtils.birth ?: ""
                    ).also {
                        it.clickable = true
                    }

                    // Seeded from the stored birth date so the picker opens on it; if the date is
                    // missing or does not parse, the calendar keeps the current date.
                    val myCalendar = Calendar.getInstance()
                    FirebaseAuthUtils.birth?.toDate(FormatterUtils.FMT_DD_MM_YYYY)?.also { myCalendar.setTime(it) }

                    // DatePickerDialog reports zero-based months, the same convention as
                    // Calendar.MONTH, so the values are set unchanged.
                    val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        myCalendar.set(Calendar.YEAR, year)
                        myCalendar.set(Calendar.MONTH, monthOfYear)
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        // Only this row is refreshed through updateWidget, so edits in other rows
                        // are not rebuilt away.
                        etwBirth.textValue = myCalendar.time.toString(FormatterUtils.FMT_DD_M_YYYY)
                        w.adapter?.updateWidget(etwBirth)
                    }


                    // Reads myCalendar at click time, so a reopened picker starts on the last
                    // chosen date.
                    etwBirth.setOnClickListener {
                        DatePickerDialog(
                            requireContext(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)
                        ).show()
                    }



                    // Each row appears only if its key is in profileShowTypes; a null list shows
                    // no optional rows at all.
                    if (c.profileShowTypes?.firstOrNull { it == "name" } != null) {
                        list.add(etwFullName)
                    }

                    if (c.profileShowTypes?.firstOrNull { it == "email" } != null) {
                        // Email comes from the Firebase account and is shown read-only.
                        val etwEmail = W.getEditTextWidget(
                            appContext.getString(R.string.email),
                            auth?.currentUser?.email ?: ""
                        ).apply {
                            editable = false
                        }
                        list.add(etwEmail)
                    }

                    if (c.profileShowTypes?.firstOrNull { it == "mpla_rz" } != null) {

                        list.add(etwMplaRz)

                        // The paired card is shown read-only as a masked PAN, and only while one
                        // is stored in CityguidePrefs.
                        CityguidePrefs.mplaCard?.also { mplaCard ->
                            W.getEditTextWidget(
                                "MPLA karta",
                                mplaCard.getMaskedPan()
                            ).apply {
                                editable = false
                            }.also {
                                list.add(it)
                            }
                        }
                    }


                    // The separator is added only together with the gender picker, directly below
                    // it.
                    if (c.profileShowTypes?.firstOrNull { it == "gender" } != null) {

                        list.add(etwGender)
                        list.add(getSeparatorWidget())
                    }

                    if (c.profileShowTypes?.firstOrNull { it == "birth" } != null) {
                        list.add(etwBirth)
                    }

                    // The save button is tied to the name key, because the name text always forms
                    // the start of the saved display name.
                    if (c.profileShowTypes?.firstOrNull { it == "name" } != null) {
                        RoundedButtonWidget().also {
                            it.fillColor = context?.let { it.getETColor(R.color.white) }
                            it.strokeColorRes = R.color.colorPrimary
                            it.strokeWidthPx = getDp(1)
                            it.textColorRes = R.color.colorPrimary
                            it.heightPx = getDp(50)
                            it.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            it.roundRadiusPx = getDp(30f)
                            it.paddingBottomPx = getDp(16)
                            // Stores the profile by writing everything into the Firebase display
                            // name and the plate number into CityguidePrefs.
                            it.setOnClickListener {

                                // Extra profile fields are appended to the display name as "name|{json}"
                                var displayNamePlusJson = etwFullName.textValue


                                c.profileShowTypes?.filter { it == "mpla_rz" }?.also {
                                    CityguidePrefs.mplaRz = etwMplaRz.textValue
                                }

                                // With profileShowTypes of name, birth and gender, a name Ann,
                                // birth 1.2.1990 and gender key m, the display name becomes
                                // Ann|{"birth": "1.2.1990","gender": "m"}; keys follow the order
                                // of profileShowTypes.
                                c.profileShowTypes?.filter { it == "birth" || it == "gender" }?.also { types ->
                                    displayNamePlusJson += "|{"
                                    // The index check puts a comma before every entry except the
                                    // first, so the braces hold a comma-separated list.
                                    types.forEachIndexed { index, it ->

                                        if (index > 0) {
                                            displayNamePlusJson += ","
                                        }
                                        val value = when (it) {
                                            "birth" -> etwBirth.textValue
                                            "gender" -> etwGender.selectedItem
                                            else -> ""
                                        }
                                        displayNamePlusJson += "\"$it\": \"$value\""
                                    }
                                    displayNamePlusJson += "}"
                                }

                                // Only the display name is changed; the Firebase photo and email
                                // stay as they are.
                                val profileUpdates = UserProfileChangeRequest.Builder()
                                    .setDisplayName(displayNamePlusJson)
                                    .build()

                                // The result toast uses the application context, so it can still
                                // show if the fragment has gone when the task finishes.
                                auth?.currentUser?.updateProfile(profileUpdates)
                                    ?.addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            Toast.makeText(appContext, appContext.getString(R.string.successfully_save), Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(appContext, appContext.getString(R.string.unsuccessfully_save), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                            }
                            it.text = appContext.getString(R.string.save)
                        }.also {
                            list.add(it)
                        }
                    }

                    // The card buttons depend on the mpla_rz key; a stored card picks the remove
                    // button, no card picks the pair button.
                    if (c.profileShowTypes?.firstOrNull { it == "mpla_rz" } != null) {
                        if (CityguidePrefs.mplaCard == null) {
                            RoundedButtonWidget().also {
                                it.fillColor = context?.let { it.getETColor(R.color.colorPrimary) }
                                it.textColorRes = R.color.white
                                it.heightPx = getDp(50)
                                it.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                it.roundRadiusPx = getDp(30f)
                                it.paddingTopPx = 0
                                it.paddingBottomPx = getDp(16)
                                it.setOnClickListener {
                                    // The dialog offers two paths: one requests a permission link
                                    // mailed to the signed-in address, the other opens
                                    // MplaCardPickerDialogFragment in the child fragment manager.
                                    context?.also { context ->

                                        context.showYesNoNeutralDialog(
                                            "Spárování MPLA karty",
                                            "Máte již v MPLA ověřený účet s totožnou emailovou adresou, kterou jste přihlášeni do aplikace?",
                                            null, "Vytvořit  nový ůčet", appContext.getString(R.string.cancel),
                                            { _, _ ->

                                                MPLARepository.getPermissionLink(FirebaseAuthUtils.email ?: "", true)
                                                    .observeOnceWhenFinished(viewLifecycleOwner, Observer<Resource<PermissionLinkRes>> { res ->
                                                        if (res.status == Status.LOADING) {
                                                            // The repository result passes through loading
                                                            // before its final status, so the spinner is shown
                                                            // here and hidden on any later status.
                                                            w.showLoading()
                                                        } else {
                                                            w.hideLoading()

                                                            // Success only reports that a link was mailed;
                                                            // pairing finishes later, outside this observer.
                                                            if (res.status == Status.SUCCESS) {
                                                                context?.also { context ->
                                                                    context.showOkDialog(
                                                                        "Ověření přes email",
                                                                        "Na Váš email byl zaslán ověřovací odkaz, který Vám po nakliknutí umožní platbu MPLA kartou v této aplikaci. Odkaz aktivujte na tomto zařízení, kde budete automaticky přesměrováni zpět do aplikace a MPLA karta bude spárována"
                                                                    )
                                                                }
                                                            } else if (res.status == Status.ERROR_CONNECTION) {
                                                                context?.also { context ->
                                                                    context.showOkDialog(
                                                                        appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection)
                                                                    )
                                                                }
                                                            } else {
                                                                // For other errors the message is parsed with
                                                                // mplaErrorFromJson; if it yields an error text that
                                                                // text is shown and the return skips the generic
                                                                // unknown-error dialog below.
                                                                TypeConvertors().mplaErrorFromJson(res.message)?.error?.also { message ->
                                                                    context?.also { context ->
                                                                        context.showOkDialog(appContext.getString(R.string.chyba), message)
                                                                    }
                                                                    // Returns from the observer lambda only, not from
                                                                    // showData.
                                                                    return@Observer
                                                                }

                                                                context?.also { context ->
                                                                    context.showOkDialog(appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error))
                                                                }
                                                            }
                                                        }
                                                    })

                                            },
                                            { _, _ ->
                                                MplaCardPickerDialogFragment.showDialog(childFragmentManager)
                                            }, null
                                        )

                                    }

                                }
                                it.text = "Spárovat MPLA kartu"
                            }.also {
                                list.add(it)
                            }
                        } else {
                            RoundedButtonWidget().also {
                                it.fillColor = context?.let { it.getETColor(R.color.colorPrimary) }
                                it.textColorRes = R.color.white
                                it.heightPx = getDp(50)
                                it.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                it.roundRadiusPx = getDp(30f)
                                it.paddingTopPx = 0
                                it.paddingBottomPx = getDp(16)
                                // Clearing both the card and its handle id means loadData cannot
                                // reload the card, and the redraw shows the pair button again.
                                it.setOnClickListener {
                                    CityguidePrefs.mplaCard = null
                                    CityguidePrefs.mplaHandleId = null

                                    showData()
                                }
                                it.text = "Odebrat MPLA kartu "
                            }.also {
                                list.add(it)
                            }
                        }
                    }

                    // The sign-out button is shown whenever profileShowTypes has at least one
                    // entry.
                    if (c.profileShowTypes?.isNotEmpty() == true) {
                        RoundedButtonWidget().also {
                            it.fillColor = context?.let { it.getETColor(R.color.colorPrimary) }
                            it.textColorRes = R.color.white
                            it.heightPx = getDp(50)
                            it.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            it.roundRadiusPx = getDp(30f)
                            it.paddingTopPx = 0
                            it.paddingBottomPx = getDp(16)
                            it.setOnClickListener {
                                // signOut clears the current user, so the redraw that follows
                                // takes the logged-out branch; the token and all stored MPLA data
                                // are cleared with it.
                                FirebaseAuth.getInstance().signOut()
                                CityguidePrefs.firebaseAuthToken = ""
                                CityguidePrefs.mplaRz = null
                                CityguidePrefs.mplaHandleId = null
                                CityguidePrefs.mplaCard = null

                                showData()
                            }
                            it.text = appContext.getString(R.string.log_out)
                        }.also {
                            list.add(it)
                        }
                    }
                    w.adapter?.updateData(list)
                } else {
                    // Logged-out layout: image, title, subtitle, spacer and a sign-in button.
                    val list = MyDynamicWidgetListModel()
                    list.add(ImageWidget().also {
                        it.drawableRes = R.drawable.profile_add
                        it.scaleType = ImageView.ScaleType.FIT_CENTER
                        it.heightPx = getDp(100)
                        it.paddingTopPx = getDp(40)
                    })

                    TextWidget().also {
                        it.text = appContext.getString(R.string.your_profile)
                        it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        it.textSizePx = getDp(32f)
                    }.also {
                        list.add(it)
                    }

                    TextWidget().also {
                        it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        it.textColorRes = R.color.subtitleText
                        it.text = getString(R.string.profile_subtitle_text)
                    }.also {
                        list.add(it)
                    }


                    SpaceWidget().also {
                        it.heightPx = getDp(60)
                    }.also {
                        list.add(it)
                    }

                    RoundedButtonWidget().also {
                        it.fillColor = context?.let { it.getETColor(R.color.white) }
                        it.textColorRes = R.color.colorPrimary
                        it.strokeColorRes = R.color.colorPrimary
                        it.heightPx = getDp(50)
                        it.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                        it.strokeWidthPx = getDp(1)
                        it.roundRadiusPx = getDp(30f)
                        it.paddingBottomPx = getDp(24)
                        it.setOnClickListener {
                            // FirebaseUI sign-in screen with the configured logo, theme and
                            // providers, and Smart Lock turned off.
                            val intent = AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setLogo(c.firebaseloginLogo)
                                .setTheme(R.style.firebaseUILightTheme)
                                .setAvailableProviders(FirebaseAuthUtils.getAvailableProviders())
                                .setIsSmartLockEnabled(false)
                                .build()

                            // The result comes back in onActivityResult under the same request
                            // code.
                            startActivityForResult(
                                intent,
                                RC_SIGN_IN
                            )
                        }
                        it.text = appContext.getString(R.string.log_in)
                    }.also {
                        list.add(it)
                    }
                    w.adapter?.updateData(list)
                }
            })

        } catch (e: IllegalStateException) {
            // viewLifecycleOwner throws IllegalStateException when the fragment has no view, for
            // example when the auth listener or a reload callback fires after the view is
            // destroyed; the error is only logged and nothing is drawn.
            Timber.e(e)
        }
    }

    fun getSeparatorWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return SpaceWidget().apply {
            heightPx = getDp(1.5).toInt()
            marginLeftPx = getDp(16)
            marginRightPx = getDp(16)
            color = cz.jalmevel.et_kutils.R.color.grayDelimiter
        }
    }

    /**
     * Builds a picker titled with title whose entries come from categories, preselecting
     * selectedCat when it matches a key.
     */
    fun getCategoryWidget(
        title: String?,
        selectedCat: String?,
        categories: TreeMap<String, String>,
        backroundColorRes: Int = cz.jalmevel.et_kutils.R.color.transparent
    ): TextPickerWidget<String, String> {
        // The picker gets its own sorted copy, so later changes to the caller's map do not reach
        // the widget.
        val cats = TreeMap<String, String>()

        for (entry in categories.entries) {
            cats[entry.key] = entry.value
        }

        return TextPickerWidget<String, String>().apply {
            this.title = title
            this.texts = cats
            this.paddingLeftPx = getDp(24)
            this.paddingRightPx = getDp(24)
            this.paddingBottomPx = getDp(0)
            // Selection changes are not handled here; the save button reads selectedItem directly.
            this.setOnSelected {
            }
            // The loop keeps the key equal to selectedCat; if no key matches, catKey stays at its
            // initial value, and a null selectedCat leaves selectedItem unset.
            if (selectedCat != null) {
                selectedItem = run {
                    var catKey = ""
                    categories.keys.forEach {
                        if (selectedCat == it) {
                            catKey = it
                        }
                    }
                    catKey
                }
            }
            this.bgColorRes = backroundColorRes
        }
    }

    /**
     * Fetches the card for a pairing handle id and, on success, stores it and redraws so the
     * remove button replaces the pair button.
     */
    override fun cardCreated(handleId: String) {
        // Uses the second dot-separated part of the handle id: "a.b.c" gives "b", and an id
        // without a dot gives null, in which case nothing happens.
        val hid = handleId.split(".").getOrNull(1)

        if (hid != null) {
            // getCard may return null, and then no request is observed and the screen stays
            // unchanged.
            MPLARepository.getCard(hid)?.also { card ->
                card.observeOnceWhenFinished(viewLifecycleOwner, Observer {
                    when {
                        it.status == Status.LOADING -> {
                            w.showLoading()
                        }
                        else -> {
                            w.hideLoading()

                            if (it.status == Status.SUCCESS) {
                                context?.also { context ->
                                    val msg = it.data?.getMaskedPan() ?: ""
                                    context.showOkDialog("Úspěšně získaná MPLA karta", msg)
                                }
                                // Stored before redrawing so that showData finds the card and
                                // shows its masked PAN and the remove button.
                                CityguidePrefs.mplaCard = it.data
                                showData()
                            } else {
                                // Error handling matches the permission-link observer: connection
                                // errors get a fixed dialog, others a parsed server message or a
                                // generic one.
                                if (it.status == Status.ERROR_CONNECTION) {
                                    context?.also { context ->
                                        context.showOkDialog(
                                            appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection)
                                        )
                                    }
                                } else {
                                    // if error != no connection
                                    TypeConvertors().mplaErrorFromJson(it.message)?.error?.also { message ->
                                        context?.also { context ->
                                            context.showOkDialog(appContext.getString(R.string.chyba), message)
                                        }
                                        // Leaves only the observer lambda, skipping the generic
                                        // unknown-error dialog once a server message has been
                                        // shown.
                                        return@Observer
                                    }

                                    context?.also { context ->
                                        context.showOkDialog(appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error))
                                    }
                                }
                            }

                        }
                    }
                })
            }
        }
    }

}
