/*
 * Builds the notification-settings rows of a dynamic widget list and wires each switch to the
 * place its state is stored. Each switch starts from one of three sources, chosen by its category
 * id: "$all" reads an activity preference, "$beacon" reads the beacon scan flag, and any other id
 * reads the subscribed segment map from OneSignalHandler. Toggling a switch writes back to that
 * same source, so a rebuilt list shows the new state. The localized section also adds a button
 * that opens an area dialog, plus per-category switches kept only in activity preferences.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context.MODE_PRIVATE
import android.graphics.Typeface
import androidx.fragment.app.FragmentActivity
import com.onesignal.OneSignal
import cz.jalmevel.beaconscan.BeaconScanUtils
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.fragment.ISettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.widget.ExpandableNotificationWidget
import cz.jalmevel.cityguide.widget.RoundedButtonMap
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter

/**
 * Every member sits in the companion object, so callers use NotificationUtils.method() without
 * creating an instance.
 */
class NotificationUtils {

    companion object {
        // Comma-separated list of the selected areas, or a prompt when none is selected
        fun getLocationButtonText(): String {
            var text = ""
            for (t in CityguidePrefs.getLocalizedNotif()){
                // The text is built by appending, e.g. stored areas ["A", "B"] give "A" and then
                // "A, B"; no areas leave the text empty for the fallback below.
                text += if (text.isEmpty()) t else ", $t"
            }
            if (text.isEmpty()) {
                text = appContext.getString(R.string.select_area)
            }
            return text
        }

        /**
         * Fills the model in two parts: the push category groups first, then the localized
         * section, each only when its config field is non-null. The adapter is used only by the
         * location button's callback, to refresh that one row after the dialog changes the areas.
         */
        fun addNotificationsNew(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int, ) {
            // Fetched once, before any row is added, so every switch shows the segment values as
            // they were when the list was built.
            val obsubVals: Map<String, String>? = OneSignalHandler.getSubscribedValueSegments()
            if (notifications.pushCategoryGroups != null) {
                for (pushCategoryGroup in notifications.pushCategoryGroups) {
                    //nadpisy skupin
                    model.add(W.baseTextWidget(pushCategoryGroup?.groupName.orEmpty()).apply {
                        this.textSizePx = etDimen(R.dimen.text_big)
                        setAccessibilityIsHeader(true)
                    })
                    for (pushCategory in pushCategoryGroup?.pushCategories.orEmpty()) {
                        // Lazy, so the preferences are opened only when a "$all" category is read
                        // or toggled.
                        val prefs by lazy { activity.getPreferences(MODE_PRIVATE) }
                        // "$all" defaults to true when nothing is stored. Other ids are checked
                        // only for the exact value "1", e.g. {"news":"1","sport":"0"} checks news
                        // and leaves sport and any missing id unchecked. A null map leaves all of
                        // them unchecked.
                        val isChecked = when (pushCategory?.id) {
                            "\$all" -> prefs.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)

                            "\$beacon" -> {
                                BeaconScanUtils.getBeaconScanEnabled(appContext)
                            }

                            else -> obsubVals != null && obsubVals.containsKey(pushCategory?.id) && obsubVals[pushCategory?.id] == "1"
                        }
                        val widget = SwitchWidget().apply {
                            title = pushCategory?.name.orEmpty()
                            checked = isChecked
                            backgroundColor = sectionColor
                            // Each branch writes to the source its initial value was read from on
                            // the lines above.
                            setOnCheckedChange {
                                when (pushCategory?.id) {
                                    "\$all" -> {
                                        // The OneSignal subscription and the stored flag are both
                                        // set, so the next build reads back the same value.
                                        OneSignal.setSubscription(it)
                                        prefs.edit().putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", it).apply()
                                    }

                                    "\$beacon" -> {
                                        // Turning beacons on goes through the Bluetooth dialog,
                                        // and only when the activity is a MainActivity. Its first
                                        // callback starts scanning, and its second sets checkedFun
                                        // to false, switching the row back off.
                                        if (it) {
                                            (activity as? MainActivity)?.let {
                                                BeaconScanUtils.enableBluetoothDialogShow(
                                                    it,
                                                    { BeaconScanUtils.startBeaconScanning(it) },
                                                    { this.checkedFun = false })
                                            }
                                        } else {
                                            BeaconScanUtils.stopBeaconScanning(activity)
                                        }
                                    }

                                    else -> {
                                        // A null id becomes an empty segment key. Writing "1" or
                                        // "0" matches the "1" test used for the initial state.
                                        OneSignalHandler.subscribeStringSegment(pushCategory?.id.orEmpty(), if (it) "1" else "0")
                                    }
                                }
                            }
                        }
                        model.add(widget)
                        model.add(W.separatorWidget())
                    }

                }
            }
            if (notifications.localizedNotification != null) {
                val prefLoc by lazy { activity.getPreferences(MODE_PRIVATE) }
                //cast od katastry
                model.add(W.baseTextWidget(notifications.localizedNotification.name.orEmpty()).apply {
                    this.textSizePx = etDimen(R.dimen.text_big)
                })

                // The click callback runs only when the activity is a MainActivity with a
                // navigator. change() recomputes the label from preferences and asks the adapter,
                // if any, to update this widget.
                val button = RoundedButtonMap().apply {
                    setOnClickListener {
                        val act = activity as? MainActivity
                        act?.navigator?.navigateSettingsLocalizedNotifDialogFragment(object : ISettingsLocalizedNotifDialogFragment {
                            override fun change() {
                                this@apply.text = getLocationButtonText()
                                adapter?.updateWidget(this@apply)
                            }
                        })
                    }
                    // Sets the initial label, which the dialog callback later replaces.
                    text = getLocationButtonText()
                    setHeightPx(getDp(46))
                    setRoundRadiusPx(getDp(10f))
                    setWidthPx(-1) // match_parent
                    setStrokeWidthPx(getDp(1))
                    fillColor = EtColorRes(R.color.white)
                    setTextColorRes(R.color.primaryEtColor)
                    setStrokeColorRes(R.color.primaryEtColor)
                    setTypeface(Typeface.NORMAL)
                }
                model.add(button)
                // Each category switch has its own preference key with the id appended, defaulting
                // to true, e.g. id 7 uses "cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS.7". A null id
                // is rendered as "null" in the key.
                for (category in notifications.localizedNotification.categories) {
                    model.add(SwitchWidget().apply {
                        title = category?.name.orEmpty()
                        checked = prefLoc.getBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS.${category?.id}", true)
                        backgroundColor = sectionColor

                        setOnCheckedChange {
                            prefLoc.edit()
                                .putBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS.${category?.id}", it)
                                .apply()
                        }
                    })
                    model.add(W.separatorWidget())
                }
            }
        }

        /**
         * Adds one expandable widget per group in pushCategoryGroupsNew and nothing when that list
         * is null.
         */
        fun addNotificationsNew2(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int, ) {
            if (notifications.pushCategoryGroupsNew != null) {
                for (pushCatGroup in notifications.pushCategoryGroupsNew) {
                    model.add(ExpandableNotificationWidget().apply {
                        setPushCategoryGroup(pushCatGroup)
                        setPaddingLeftPx(0)
                        setPaddingTopPx(0)
                        setPaddingBottomPx(0)
                        setPaddingRightPx(0)
                        // Queried again for each group, and passed as returned, which may be null.
                        setSubscribed(OneSignalHandler.getSubscribedValueSegments())
                    })

                }
            }
        }

        /**
         * Adds one switch per entry of values, in the map's iteration order, keyed by the map key
         * and titled by its value. With null values, only the final separator is added.
         */
        fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?, activity: FragmentActivity, sectionColor: Int) {
            // A null segment map becomes empty, so every key other than "$all" and "$beacon"
            // starts unchecked.
            val obsubVals: Map<String, String> = OneSignalHandler.getSubscribedValueSegments() ?: emptyMap()
            values?.forEach { (key, name) ->
                addNotifCategory(key, name, model, obsubVals, activity, sectionColor)
            }
            // Each category adds its own leading separator, so this closes the list and rows end
            // up with separators between them and at both ends.
            model.add(W.separatorWidget())
        }

        /**
         * Applies the same read and write rules per key as the category loop in
         * addNotificationsNew.
         */
        private fun addNotifCategory(key: String, name: String, model: MyDynamicWidgetListModel, obsubVals: Map<String, String>?, activity: FragmentActivity, sectionColor: Int) {
            model.add(W.separatorWidget())

            // Lazy, so the preferences are opened only for the "$all" key.
            val prefs by lazy { activity.getPreferences(MODE_PRIVATE) }
            val isChecked = when (key) {
                "\$all" -> prefs.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)

                "\$beacon" -> {
                    BeaconScanUtils.getBeaconScanEnabled(appContext)
                }

                else -> obsubVals != null && obsubVals.containsKey(key) && obsubVals[key] == "1"
            }

            model.add(SwitchWidget().apply {
                title = name
                checked = isChecked
                backgroundColor = sectionColor
                setOnCheckedChange {
                    when (key) {
                        "\$all" -> {
                            OneSignal.setSubscription(it)
                            prefs.edit().putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", it).apply()
                        }

                        "\$beacon" -> {
                            // If the activity is not a MainActivity, turning the switch on makes
                            // no call at all.
                            if (it) {
                                (activity as? MainActivity)?.let {
                                    BeaconScanUtils.enableBluetoothDialogShow(
                                        it,
                                        { BeaconScanUtils.startBeaconScanning(it) },
                                        { this.checkedFun = false })
                                }
                            } else {
                                BeaconScanUtils.stopBeaconScanning(activity)
                            }
                        }

                        else -> {
                            // The key is passed as given, and the value is stored as "1" or "0" to
                            // match the check on the initial state.
                            OneSignalHandler.subscribeStringSegment(key, if (it) "1" else "0")
                        }
                    }
                }
            })
        }

    }
}
