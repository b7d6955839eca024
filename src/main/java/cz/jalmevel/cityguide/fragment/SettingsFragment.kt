/*
 * Builds the settings screen as a list of widgets held in a MyDynamicWidgetListModel. showData
 * observes the preparator's update URL and, when a section guid came in the arguments, also that
 * section loaded from DB; each emission goes to addAllToModel. addAllToModel walks
 * C.settingsCategories in order, and one add* method per known key appends its widgets to a fresh
 * model before w.adapter receives it. The buttons start imports, clear database tables, open other
 * screens or run debug tools; each import path calls w.showLoading before starting work and
 * hideLoading when its callback returns. Create the fragment through newInstance so that the guid
 * argument sits under SECTION_GUID.
 */
package cz.jalmevel.cityguide.fragment

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.jakewharton.processphoenix.ProcessPhoenix

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.C
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SettingsFragment : SectionWidgetFragment() {

    /**
     * Sets sectionTitle and sectionColor before the toolbar call, which reads them. sectionColor
     * is also passed later to the notification builders. Each host call uses a safe cast, so a
     * host that is not MainActivity gets no toolbar, status bar or bottom navigation changes.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        sectionTitle = appContext.getString(R.string.settings)
        sectionColor = getETColor(appContext, R.color.primaryEtColor)

        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.hideStatusBar(false)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun showData() {
        // -1L marks "no section". Missing arguments and a missing key both resolve to it, so a
        // guid really equal to -1 would also be treated as absent.
        val sectionGuid = arguments?.getLong(SECTION_GUID, -1L) ?: -1L

        if (sectionGuid != -1L) {
            // The zipped observer gets a pair whose first is the SectionFull and whose second is
            // the URL. The arguments are therefore swapped to fit addAllToModel's (url, section)
            // order.
            zip(
                DB.sectionDao().loadFullByGuid(sectionGuid),
                CityguidePreparatorRepository().updateContentUrlLiveData
            ).observe(this, Observer { addAllToModel(it.second, it.first) })
        } else {
            // With no guid the section stays null, so addApplication adds only its fixed buttons
            // and no per-item buttons.
            CityguidePreparatorRepository().updateContentUrlLiveData.observe(
                this,
                Observer {
                    addAllToModel(it)
                })
        }
    }

    /**
     * Builds a new model on each call instead of patching the old one, so repeated emissions never
     * duplicate widgets. Widget order follows the iteration order of C.settingsCategories.map, and
     * keys not matched below add nothing. Because generics are erased, the `as? Map<String,
     * String>` casts check only that the value is a Map; any other type becomes null.
     */
    fun addAllToModel(updateUrl: String?, section: SectionFull? = null) {
        val model = MyDynamicWidgetListModel()

        C.settingsCategories.map.forEach { (key, value) ->
            when (key) {
                "aplikace" -> {
                    addApplication(model, section)
                }
                "notifikace" -> {
                    addNotifications(model, value as? Map<String, String>)
                }
                "notifikace_pisek" -> {
                    addNotificationsPisek(model, value as? Map<String, String>)
                }
                "notifikace_new" -> {
                    // Both "new" notification variants receive the adapter as well as the model;
                    // w.adapter may be null here.
                    addNotificationsNew(model, w.adapter, value as? Notifications)
                }
                "notifikace_new2" -> {
                    addNotificationsNew2(model, w.adapter, value as? Notifications)
                }
                "promo" -> {
                    addPromo(model)
                }
                "verze" -> {
                    addVersion(model, updateUrl)
                }
                "cleandb" -> {
                    addCleanDbButton(model)
                }
                "debug" -> {
                    addDebugButton(model, updateUrl)
                }
            }
        }

        // The whole list replaces the adapter data in one step. If w.adapter is null, the built
        // model is simply dropped.
        w.adapter?.updateData(model)
    }

    private fun addNotificationsPisek(
        model: MyDynamicWidgetListModel,
        values: Map<String, String>?
    ) {
    }

    /**
     * Always adds the header. The notification rows follow only while the fragment is attached, so
     * a detached fragment shows a bare header.
     */
    private fun addNotifications(
        model: MyDynamicWidgetListModel,
        values: Map<String, String>?
    ) {
        model.add(W.baseTextWidget(appContext.getString(R.string.notifications))
            .apply {
                setTextSizePx(etDimen(R.dimen.text_big))
                accessibilityIsHeader = true
            })

        activity?.let { activity ->
            NotificationUtils.addNotifications(model, values, activity, sectionColor)
        }
    }

    private fun addNotificationsNew(
        model: MyDynamicWidgetListModel,
        adapter: MyDynamicWidgetRecyclerAdapter?,
        notifications: Notifications?
    ) {
        // Copying activity into a local val lets the null check smart-cast it. Nothing is added,
        // not even a header, unless both the activity and the notification config are present.
        val act = activity
        if (act != null && notifications != null) {
            NotificationUtils.addNotificationsNew(
                model,
                adapter,
                notifications,
                act,
                sectionColor
            )
        }
    }

    private fun addNotificationsNew2(
        model: MyDynamicWidgetListModel,
        adapter: MyDynamicWidgetRecyclerAdapter?,
        notifications: Notifications?
    ) {
        val act = activity
        if (act != null && notifications != null) {
            NotificationUtils.addNotificationsNew2(
                model,
                adapter,
                notifications,
                act,
                sectionColor
            )
        }
    }

    /**
     * The version widget appears only once an update URL is known. Clicking it opens the dev
     * dialog with the database version name derived from that URL.
     */
    private fun addVersion(model: MyDynamicWidgetListModel, preparatorUpdateUrl: String?) {
        if (preparatorUpdateUrl != null) {
            model.add(W.versionWidget(preparatorUpdateUrl).apply {
                setOnClickListener(View.OnClickListener {
                    navigator?.navigateToDevDialogFragment(
                        object : IDevModeDelegate {
                            // Saving dev mode restarts the whole process through ProcessPhoenix,
                            // so every setting is read again from scratch.
                            override fun devModeSaved() {
                                ProcessPhoenix.triggerRebirth(appContext)
                            }

                            // Toggling dev mode only refreshes the debug view on the host, which
                            // is cast to MainActivity here.
                            override fun devModeChanged(devMode: Boolean) {
                                (activity as MainActivity).handleDebugView()
                            }
                        },
                        Platform.getDatabaseVersionName(preparatorUpdateUrl),
                        preparatorUpdateUrl
                    )
                })
            })
        }
    }

    /**
     * runBlocking holds the caller until the IO query returns. That way the promo widgets are in
     * the model before addAllToModel passes it to the adapter. The header is added only when at
     * least one promo attribute exists, and promos whose value is null get no button.
     */
    private fun addPromo(model: MyDynamicWidgetListModel) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val promos = App.Companion.database.attributeDao()
                    .getAttributesByType(AttributeType.PROMO_CODE.value)

                if (promos.isNotEmpty()) {
                    model.add(W.baseTextWidget(appContext.getString(R.string.promo))
                        .apply {
                            setTextSizePx(etDimen(R.dimen.text_big))
                            accessibilityIsHeader = true
                        })

                    promos.forEach { promo ->
                        promo.attributeItem

                        promo.value?.let { value ->
                            model.add(W.roundedButton(
                                value,
                                View.OnClickListener {
                                    // A click opens the promo's attributeItem as the detail, with
                                    // null as the first argument.
                                    navigator?.navigateToDetail(
                                        null,
                                        promo.attributeItem
                                    )
                                }
                            ))
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the header, then one button per section item, then the optional dashboard editor, the
     * update button and a spacer, in that order.
     */
    private fun addApplication(model: MyDynamicWidgetListModel, section: SectionFull?) {
        model.add(W.baseTextWidget(appContext.getString(R.string.application))
            .apply {
                setTextSizePx(etDimen(R.dimen.text_big))
                accessibilityIsHeader = true
            })

        section?.items?.forEach { item ->
            val itemTitle = item?.title ?: ""

            model.add(W.roundedButton(
                itemTitle,
                View.OnClickListener {
                    navigator?.navigateToDetail(item)
                }
            ))
        }

        // edit dashboard
        if (C.allowEditDashboard) {
            model.add(W.roundedButton(
                appContext.getString(R.string.edit_dashboard_title),
                View.OnClickListener { navigator?.navigate(DashboardEditFragment.newInstance()) }
            ))
        }

        // aktualizace databaze
        model.add(W.roundedButton(
            appContext.getString(R.string.update),
            View.OnClickListener {
                // The online check returns before w.showLoading, so an offline click never leaves
                // a loading state to clear.
                if (activity != null) {
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(appContext, getString(R.string.no_internet_update), Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    w.showLoading()

                    // Runs a regular import for the host activity; requireActivity throws if the
                    // fragment has been detached by then.
                    CityguidePreparatorRepository().import(
                        requireActivity(),
                        { errorCode, errorMsg ->
                            GlobalScope.launch(Dispatchers.Main) {
                                hideLoading()

                                if (errorCode == null && errorMsg.isNullOrBlank()) {
                                    Toast.makeText(
                                        appContext,
                                        appContext.getString(R.string.actual_data),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    (activity as? MainActivity)?.requestLocationPermissionForGeofencing()
                                }
                            }
                        },
                        { }
                    )
                }
            }
        ))

        // mezera
        model.add(SpaceWidget().apply {
            // Adds 10 dp of empty space below the application buttons.
            setHeightPx(getDp(10))
        })
    }

    /**
     * The toast appears first, then clearAllTables runs on Dispatchers.Default, off the main
     * thread, and hideLoading follows once the wipe returns.
     */
    private fun addCleanDbButton(model: MyDynamicWidgetListModel) {
        model.add(W.roundedButton(
            appContext.getString(R.string.clear_database),
            View.OnClickListener {
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.database_gonna_be_cleared),
                    Toast.LENGTH_SHORT
                ).show()

                w.showLoading()
                GlobalScope.launch(Dispatchers.Default) {
                    App.Companion.database.clearAllTables()
                    hideLoading()
                }
            }
        ))
    }

    private fun addDebugButton(model: MyDynamicWidgetListModel, updateUrl: String?) {
        // Outside dev or debug builds the whole debug section, header included, is skipped.
        if (!DevPrefs.isDevOrDebug())
            return

        model.add(W.baseTextWidget(appContext.getString(R.string.debug))
            .apply { setTextSizePx(etDimen(R.dimen.text_big)) })

        // clear app data
        model.add(W.roundedButton(
            appContext.getString(R.string.clear_app_data),
            View.OnClickListener {
                val activityManager =
                    appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // Clears this app's user data through the system ActivityManager. If the service
                // cast yields null, nothing happens.
                activityManager?.clearApplicationUserData()
            }
        ))

        // import XML debug URL
        if (C.importDebugUrls.isNotEmpty() && activity != null) {
            model.add(W.roundedButton(
                appContext.getString(R.string.import_xml),
                View.OnClickListener {
                    val builder = AlertDialog.Builder(requireActivity())

                    // Import XML ze serveru - debug
                    val mlist = arrayListOf<String>().also {
                        it.addAll(C.importDebugUrls)
                        it.addAll(CityguidePrefs.testXmlUrls)
                        it.add(appContext.getString(R.string.add_new_xml))
                    }

                    builder.setItems(mlist.toTypedArray()) { _, which ->

                        // PRIDEJ NOVY XML
                        if (which == mlist.size - 1) {
                            showEditDialog()
                        } else {
                            w.showLoading()

                            val url = mlist[which]

                            Toast.makeText(
                                appContext,
                                appContext.getString(R.string.database_gonna_be_cleared),
                                Toast.LENGTH_SHORT
                            ).show()

                            // Clears every table off the main thread first, then posts the import
                            // back to the main dispatcher, so the import starts on an emptied
                            // database.
                            GlobalScope.launch(Dispatchers.Default) {
                                App.Companion.database.clearAllTables()
                                GlobalScope.launch(Dispatchers.Main) {

                                    Toast.makeText(
                                        appContext,
                                        appContext.getString(R.string.importing) + " " + url,
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    CityguidePreparatorRepository().importCustomUrl(
                                        url,
                                        requireActivity(),
                                        { errorCode, errorMsg ->
                                            hideLoading()

                                            // On success the import is confirmed and geofencing
                                            // permission is requested. Otherwise a dialog shows
                                            // the error code formatted into xml_error_INT_ARG and
                                            // the message, where a null message shows as "null".
                                            if (errorCode == null && errorMsg.isNullOrBlank()) {
                                                Toast.makeText(
                                                    appContext,
                                                    appContext.getString(R.string.importing_success),
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                                (activity as? MainActivity)?.requestLocationPermissionForGeofencing()
                                            } else {
                                                activity?.showOkDialog(
                                                    appContext.getString(
                                                        R.string.xml_error_INT_ARG,
                                                        errorCode
                                                    ),
                                                    errorMsg.toString()
                                                )
                                            }
                                        },
                                        { }
                                    )
                                }
                            }
                        }
                    }
                    builder.show()
                }
            ))
        }

        // Importovat z testovaci URL
        model.add(W.roundedButton(
            appContext.getString(R.string.update_from_test),
            View.OnClickListener {
                // Without an update URL there is nothing to rewrite, so only the raw "updateUrl =
                // null" toast appears.
                if (updateUrl == null) {
                    Toast.makeText(appContext, "updateUrl = null", Toast.LENGTH_SHORT).show()
                } else {
                    // String.replace rewrites every "diff" occurrence. For example,
                    // ".../data/diff" becomes ".../data/test/diff", and a URL with no "diff" stays
                    // unchanged.
                    val testDiffUrl = updateUrl.replace("diff", "test/diff")

                    // Unlike the XML import, this path clears no tables before importing the
                    // rewritten URL.
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(
                            appContext,
                            appContext.getString(
                                R.string.updating_from_STRING_ARG,
                                testDiffUrl
                            ),
                            Toast.LENGTH_SHORT
                        ).show()

                        CityguidePreparatorRepository().importCustomUrl(
                            testDiffUrl,
                            requireActivity(),
                            { errorCode, errorMsg ->
                                hideLoading()

                                if (errorCode == null && errorMsg.isNullOrBlank()) {
                                    Toast.makeText(
                                        appContext,
                                        appContext.getString(R.string.updating_done),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    activity?.showOkDialog(
                                        appContext.getString(
                                            R.string.xml_error_INT_ARG,
                                            errorCode
                                        ),
                                        errorMsg.toString()
                                    )
                                }
                            },
                            { })
                    }
                }
            }
        ))

        // Mrkni na ikony
        model.add(W.roundedButton(
            appContext.getString(R.string.look_through_icons),
            View.OnClickListener {
                // Opens the icon overview screen through the navigator; if navigator is null the
                // click does nothing.
                navigator?.navigateToDebugIcon()
            }
        ))

        // Zobraz intro
        model.add(W.roundedButton(
            appContext.getString(R.string.show_intro),
            View.OnClickListener {
                // Opens the tutorial again on demand, whatever its earlier state.
                navigator?.navigateToTutorial()
            }
        ))

        // Logger
        model.add(W.roundedButton(
            appContext.getString(R.string.logger_fragment_title),
            View.OnClickListener {
                // Opens the logger screen; like the other debug buttons it only navigates.
                navigator?.navigateToLogger()
            }
        ))
    }

    /**
     * The field is prefilled with C.preparatorUrl. Whatever text OK submits, blank included, is
     * stored with addTestXmlUrl and appears in the import list the next time that list is built.
     */
    fun showEditDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(appContext.getString(R.string.new_source))
        builder.setMessage(appContext.getString(R.string.new_source_target))

        val edit = EditText(requireActivity())
        edit.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        edit.setText(C.preparatorUrl)
        builder.setView(edit)

        builder.setPositiveButton(appContext.getString(R.string.ok)) { _, _ ->
            val src = edit.text.toString()
            CityguidePrefs.addTestXmlUrl(src)
            builder.toast(appContext.getString(R.string.xml_source_STRING_ARG_added, src))
        }

        // Cancel uses an empty listener, which just closes the dialog without saving anything.
        builder.setNegativeButton(appContext.getString(R.string.cancel)) { _, _ -> }

        builder.show()
    }

    companion object {
        /**
         * Bundle key shared by newInstance for writing and showData for reading.
         */
        const val SECTION_GUID = "SECTION_GUID"

        /**
         * A null sectionGuid leaves the bundle empty, so showData falls back to -1 and observes
         * only the update URL.
         */
        fun newInstance(sectionGuid: Long? = null) = SettingsFragment().also {
            it.arguments = Bundle().also { bundle ->
                sectionGuid?.let { sectionGuid -> bundle.putLong(SECTION_GUID, sectionGuid) }
            }
        }
    }
}
