/*
 * Shows the user's profile screen, picking one of three widget lists according to the Firebase
 * auth state: nobody signed in, signed in with an unverified e-mail, or signed in and verified.
 * Every path ends in showData, which is called from the auth listener, from loadData, after the
 * sign-in activity returns and from the verification button. showData re-subscribes to the view
 * model's sectionsDashboard LiveData and chooses the list when that data emits. Signing in goes
 * through the FirebaseUI e-mail flow and returns through onActivityResult. A verified user can
 * edit a display name, which is sent to Firebase, and a street, which is kept in the activity's
 * preferences.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView.ScaleType
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 *
 * Horní menu: nastaveni
 * Uzivatel muze zobrazit/updatnout jmeno
 *
 */

class ProfileFragment: BaseDynamicWidgetFragmentV2() {

    /**
     * Resolved on first access and then reused for every auth check in this fragment.
     */
    val auth by lazy { FirebaseAuth.getInstance() }
    /**
     * True while authListener is registered; onDestroyView resets it, so a recreated view
     * registers the listener again once.
     */
    var called: Boolean = false

    /**
     * Only redraws when a verified user is present; sign-out and unverified states reach the
     * screen through loadData, onActivityResult or the button handlers instead.
     */
    private val authListener = FirebaseAuth.AuthStateListener {
        if (auth.currentUser != null && auth.currentUser?.isEmailVerified == true)
            showData()
    }

    /**
     * The provider whose adapter receives the widget lists built by the three update methods
     * below.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {

        // The !! throws if the fragment is not attached to an activity when the adapter is
        // created.
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter =
            MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun initAdditional() {
            // Turns off the overscroll glow and bounce of the list.
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
        }

        override fun loadData() {
            super.loadData()
            // Captured before the reload so the completion callback can tell whether verification
            // changed; with no user it is false.
            val lastState = auth.currentUser?.isEmailVerified ?: false

            // after reload, refresh only if the verification state changed
            auth.currentUser?.reload()
                ?.addOnCompleteListener {
                    if (auth.currentUser == null || lastState != auth.currentUser?.isEmailVerified)
                        showData()
                }
            // Draws at once from the cached user without waiting for the reload, so the screen may
            // be drawn twice. For example, cached false with reload giving true draws again, while
            // false both times leaves only this first draw.
            showData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps a second onViewCreated call from adding the same listener twice.
        if (called)
            return

        auth.addAuthStateListener(authListener)
        called = true
    }

    override fun onDestroyView() {
        // Removed before super so the listener cannot call showData, which needs
        // viewLifecycleOwner, after the view is gone.
        auth.removeAuthStateListener(authListener)
        called = false
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The settings item does nothing when navigator is null.
        createMenuItem(
            title = appContext.getString(R.string.settings),
            drawable = Icon("assets://settings", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable,
            onClick = { navigator?.navigateToSettings() }
        )
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.supportActionBar?.title = appContext.getString(R.string.profile)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // FirebaseUI gives a null response when the sign-in screen was left without a result,
            // which is treated as an interrupted login.
            val response = IdpResponse.fromResultIntent(data)

            // Failures other than a missing response or a network error show no message.
            if (resultCode != Activity.RESULT_OK) {
                if (response == null)
                    context?.let { Toast.makeText(it, appContext.getString(R.string.logging_interrupt), Toast.LENGTH_SHORT).show() }
                else if (response.error?.errorCode == ErrorCodes.NO_NETWORK)
                    context?.let { Toast.makeText(it, getString(R.string.no_internet), Toast.LENGTH_SHORT).show() }

            }

            // Runs whatever the result code was, so the screen always follows the current auth
            // state after the sign-in screen closes.
            showData()
        }
    }

    override fun showData() {
        // Stops the view model and view-owner lookups from running once the fragment has left its
        // activity.
        if (isDetached)
            return

        // Preferences private to the hosting activity; null when there is no activity, in which
        // case the saved flag and street are neither read nor written.
        val sharedPrefs = activity?.getPreferences(Activity.MODE_PRIVATE)
        ViewModelProviders.of(this).get(CityguideViewModel::class.java).apply {
            // Removing first keeps repeated showData calls from stacking observers, so each
            // emission rebuilds the list just once. The observer ignores the emitted sections and
            // only uses the emission as the moment to draw.
            sectionsDashboard.removeObservers(viewLifecycleOwner)

            sectionsDashboard.observe(viewLifecycleOwner, Observer<List<SectionBrief>> { _ ->
                if (auth.currentUser == null || auth.currentUser?.isEmailVerified == false) {
                    // No user shows the sign-in screen, a user with an unverified e-mail shows the
                    // verification screen, and a verified user falls through to the profile
                    // editor.
                    if (auth.currentUser != null && auth.currentUser?.isEmailVerified == false) {
                        context?.let { Toast.makeText(it, appContext.getString(R.string.no_verified_email), Toast.LENGTH_SHORT).show() }

                        // send the verification e-mail automatically only once
                        if (sharedPrefs?.getBoolean("cz.jalmevel.EMAIL_SENDED", false) == false) {
                            // The flag is written right after the send call without waiting for
                            // its result, so a failed first send is not repeated automatically;
                            // the resend button covers that case.
                            auth.currentUser!!.sendEmailVerification()
                            sharedPrefs?.edit {
                                putBoolean("cz.jalmevel.EMAIL_SENDED", true)
                            }
                        }
                        updateProfileInvalid()
                    } else {
                        updateProfileNotLoggedIn()
                    }
                } else {
                    updateProfileLoggedIn(sharedPrefs)
                }
            })
        }
    }

    // INNER

    private fun updateProfileLoggedIn(sharedPrefs: SharedPreferences?) {
        // The profile editor: a picture followed by the name and street fields.
        val list = MyDynamicWidgetListModel().apply {
            add(W.imageWidget().apply {
                setDrawableRes(R.drawable.profil)
                setScaleType(ScaleType.FIT_CENTER)
                setHeightPx(100.dp)
                setPaddingTopPx(40.dp)
            })

            add(W.getEditTextWidget(
                appContext.getString(R.string.your_name),
                auth.currentUser?.displayName,
                InputType.TYPE_CLASS_TEXT,
                6,
                object : IEditTextDelegate {
                    override fun afterTextChanged(name: String, valid: Boolean) {
                        // Each text change sends a new display-name request to Firebase; nothing
                        // is sent when there is no current user.
                        auth.currentUser?.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
                    }
                }
            ))
            // The street starts from the saved preference, or an empty string when the key is
            // absent, and every change is written back under the same key.
            add(W.getEditTextWidget(
                appContext.getString(R.string.street),
                sharedPrefs?.getString("cz.jalmevel.STREET", ""),
                InputType.TYPE_CLASS_TEXT,
                6,
                object : IEditTextDelegate {
                    override fun afterTextChanged(street: String, valid: Boolean) {
                        sharedPrefs?.edit { putString("cz.jalmevel.STREET", street) }
                    }
                }
            ))
        }

        // When the adapter is null, nothing is drawn.
        w.adapter?.updateData(list)
    }

    private fun updateProfileNotLoggedIn() {
        // The signed-out screen: a picture, a heading, a hint, a gap and the sign-in button.
        val list = MyDynamicWidgetListModel().apply {
            add(ImageWidget().apply {
                setDrawableRes(R.drawable.profile_add)
                setScaleType(ScaleType.FIT_CENTER)
                setHeightPx(100.dp)
                setPaddingTopPx(40.dp)
            })
            add(TextWidget().apply {
                setText(appContext.getString(R.string.your_profile))
                setGravity(Gravity.CENTER)
                setTextSizePx(32f.dp)
            })
            add(TextWidget().apply {
                setGravity(Gravity.CENTER)
                setTextColorRes(R.color.subtitleText)
                setText(appContext.getString(R.string.things_after_log_in))
            })
            add(SpaceWidget().apply {
                setHeightPx(60.dp)
            })
            add(RoundedButtonWidget().apply {
                setFillColor(context?.getETColor(R.color.colorPrimary))
                setTextColorRes(R.color.white)
                setHeightPx(50.dp)
                setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
                setRoundRadiusPx(30f.dp)
                setPaddingBottomPx(24.dp)
                setOnClickListener(object: View.OnClickListener {
                    override fun onClick(it: View?) {
                        // Starts FirebaseUI sign-in with the e-mail provider only; the result
                        // comes back to onActivityResult under RC_SIGN_IN.
                        startActivityForResult(
                            AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(listOf(
                                    AuthUI.IdpConfig.EmailBuilder().build()
                                ))
                                .build(),
                            RC_SIGN_IN
                        )
                    }
                })

                setText(appContext.getString(R.string.log_in))
            })
        }

        w.adapter?.updateData(list)
    }

    private fun updateProfileInvalid() {
        // The unverified screen: the same header layout, then a button to re-check verification
        // and a button to resend the e-mail.
        val list = MyDynamicWidgetListModel().apply {
            add(ImageWidget().apply {
                setDrawableRes(R.drawable.profile_add)
                setScaleType(ScaleType.FIT_CENTER)
                setHeightPx(100.dp)
                setPaddingTopPx(40.dp)
            })
            add(TextWidget().apply {
                setText(appContext.getString(R.string.no_verified_email))
                setGravity(Gravity.CENTER)
                setTextSizePx(32f.dp)
            })
            add(TextWidget().apply {
                setGravity(Gravity.CENTER)
                setTextColorRes(R.color.subtitleText)
                setText(appContext.getString(R.string.no_verified_email_text))
            })
            add(SpaceWidget().apply {
                setHeightPx(60.dp)
            })
            add(RoundedButtonWidget().apply {
                setFillColor(context?.getETColor(R.color.colorPrimary))
                setTextColorRes(R.color.white)
                setHeightPx(50.dp)
                setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
                setRoundRadiusPx(30f.dp)
                setPaddingBottomPx(0)
                setOnClickListener(object: View.OnClickListener {
                    override fun onClick(it: View?) {
                        // Reloads the user so that a link opened in the e-mail since the last
                        // check is seen, then redraws in any case.
                        auth.currentUser?.reload()
                            ?.addOnCompleteListener { _ -> showData() }
                    }
                })

                setText(appContext.getString(R.string.verified))
            })
            add(RoundedButtonWidget().apply {
                setFillColor(context?.getETColor(R.color.white))
                setStrokeColorRes(R.color.colorPrimary)
                setStrokeWidthPx(1.dp)
                setTextColorRes(R.color.colorPrimary)
                setHeightPx(50.dp)
                setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)
                setRoundRadiusPx(30f.dp)
                setPaddingBottomPx(24.dp)
                setOnClickListener(object: View.OnClickListener {
                    override fun onClick(it: View?) {
                        // A manual resend that does not use the preference flag. The toast tells
                        // apart success, a too-many-requests refusal and any other failure.
                        auth.currentUser?.sendEmailVerification()
                            ?.addOnCompleteListener { task ->
                                if (task.isSuccessful)
                                    context?.let { Toast.makeText(it, appContext.getString(R.string.email_sent), Toast.LENGTH_SHORT).show() }
                                else if (task.exception is FirebaseTooManyRequestsException)
                                    context?.let { Toast.makeText(it, appContext.getString(R.string.failed_to_send_email_too_many), Toast.LENGTH_SHORT).show() }
                                else
                                    context?.let { Toast.makeText(it, appContext.getString(R.string.failed_to_send_email), Toast.LENGTH_SHORT).show() }
                            }
                    }
                })

                setText(appContext.getString(R.string.send_activation_email))
            })
        }

        // Replaces whatever list was shown before with the verification screen.
        w.adapter?.updateData(list)
    }
}
