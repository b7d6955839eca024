/*
 * Shows live transit departures for one stop that arrives as an ItemFull, and refreshes them on a
 * timer. onActivityCreated reads the stop id from the item's attributes before calling super.
 * showData fetches departures for that id, turns each semicolon-separated depart string into a row
 * through parseAndGetWidget, and replaces the adapter's whole model. onResume posts
 * MhdUpdateRunnable to a main-looper handler, and that runnable calls showData and then re-posts
 * itself; onPause removes it. The options menu adds a manual refresh item and, when c.showFavorite
 * is set, a favourite toggle kept in CityguidePrefs with an undo snackbar.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetMHD
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber

class ListFragmentSimpleMHD : BaseDynamicWidgetFragmentV2() {

    enum class DelayType { NORMAL, DELAYED, ONTIME }

    companion object {
        /**
         * Stores the whole item, which onActivityCreated reads for the title and stop id, and its
         * guid separately, which onCreateOptionsMenu reads as the favourites key.
         */
        fun newInstance(item: ItemFull): ListFragmentSimpleMHD {
            val f = ListFragmentSimpleMHD()
            val b = Bundle()

            b.putSerializable("BUNDLE_KEY_ITEM", item)
            b.putLong("ITEM_GUID", item.guid)

            f.arguments = b
            return f
        }
    }

    var favItem: MenuItem? = null
    /**
     * Its refreshDrawable becomes the refresh menu icon, and its animation marks a refresh of a
     * list that already has rows.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)


    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(
                sectionColor,
                sectionTitle, true)

        (activity as MainActivity).handleBottomNavigation(false)
    }
    /**
     * Stays null when the arguments hold no item or the item has no BUSSTOP_ID attribute; showData
     * then sends no request.
     */
    private var busStopId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is bound to the main looper, so every run of updateMHDTask touches views on
        // the UI thread.
        mhdHandler = Handler(Looper.getMainLooper())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Any exception while reading the arguments is ignored, so sectionTitle and busStopId keep
        // their earlier values.
        try {
            arguments?.let {
                (it.getSerializable("BUNDLE_KEY_ITEM") as? ItemFull)?.let { item ->
                    sectionTitle = item.title ?: getString(R.string.app_name)

                    // Only the first attribute of BUSSTOP_ID type is used.
                    val stationIdAttr: Attribute? = item.attributes.firstOrNull { attribute ->
                        attribute.type == AttributeType.BUSSTOP_ID.value
                    }

                    busStopId = stationIdAttr?.value
                }
            }
        } catch (e: Exception) {
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun showData() {
        val isFromEmpty = w.adapter?.model?.none { it is ListItemWidgetMHD } ?: true

        if (isFromEmpty) { // first time
            w.showLoading()
        } else { // refresh
            animator.startRefreshAnimation()
        }
            busStopId?.let { stationId ->
                CityguideClient.instance.getBusDeparts(c.departsUrl, stationId, "16").observeOnce( {
                    if (it is ApiSuccessResponse) {
                        val departModel = MyDynamicWidgetListModel()
                        val ent = it.body.entities

                        // Non-blank alerts become header rows placed above all departures.
                        ent?.extractAttrs(AttributeType.BUSSTOP_ALERT)?.forEach {
                            it.value?.let { alert ->
                                if (alert.isNotBlank()) {
                                    departModel.add(W.departsDepartsHeader(alert))
                                }
                            }
                        }

                        ent?.extractAttrs(AttributeType.BUSSTOP_DEPART)?.also {
                            it.forEach {
                                it.value?.let { depart ->

                                    // format: [BB/TT];[NAME];[TO CENTRUM];[MIN];[DELAY];[LOW-FLOOR]

                                    val departInfos = depart.split(";")
                                    // parseAndGetWidget reads indices 0 to 4 directly, so shorter
                                    // records are skipped; index 5 is optional. For example,
                                    // "22;Stop A;;3 min;2;1" gives bus 22 with a red "3 min" and
                                    // is marked accessible.
                                    if (departInfos.size >= 5) {
                                        departModel.add(parseAndGetWidget(departInfos))
                                    }
                                }
                            }
                        }

                        // An empty result shows a message row instead of an empty list; otherwise
                        // a footer is appended after the rows.
                        if (departModel.size < 1) {
                            departModel.add(
                                    W.baseTextWidget(appContext.getString(R.string.no_departure_in_three_hours))
                            )
                        } else {
                            departModel.add(W.departsFooterRopid())
                        }

                        w.adapter?.updateData(departModel)
                    } else if (it is ApiErrorResponse) {
                        // With no network the list is replaced by a single no-data widget, and
                        // registerRefreshObserver is called. Other errors are only logged and
                        // leave the list unchanged.
                        if (it.isNetworkUnavailable) { // some no-internet scenario
                            w.adapter?.let {
                                val model = MyDynamicWidgetListModel()
                                val noDataWidget = NoDataWidget()
                                noDataWidget.setText(getString(R.string.error_no_internet_general))
                                model.add(noDataWidget)

                                it.updateData(model)
                            }
                            registerRefreshObserver()
                        } else {
                            Timber.i("MHD: not success")
                        }
                    } else {
                        Timber.i("MHD: not success 2")
                    }

                    if (isFromEmpty) w.hideLoading() else animator.stopRefreshAnimation()
                }
                )
            }
    }

    fun parseAndGetWidget(depart: List<String>): ListItemWidgetMHD {
        // Field 4 is a delay code: "0" shows green, "2" shows red, and "1" or any other value
        // shows black.
        val type: DelayType = when(depart[4]) {
            "0" -> DelayType.ONTIME
            "1" -> DelayType.NORMAL
            "2" -> DelayType.DELAYED
            else -> DelayType.NORMAL
        }

        return ListItemWidgetMHD().apply {
            busNumber = depart[0]
            titleText = depart[1]
            subtitleText = handleSubtitle(depart)
            // Field 3 is shown exactly as received.
            delayText = depart[3]

            val delayColor = when (type) {
                DelayType.NORMAL -> R.color.departsBlack
                DelayType.ONTIME -> R.color.departsGreen
                DelayType.DELAYED -> R.color.departsRed
            }

            setDelayColor(getETColor(appContext, delayColor))

            // True only when field 5 exists and is exactly "1".
            accesible = depart.getOrNull(5) == "1"

            paddingBottomPx = getDp(0)
            paddingLeftPx = getDp(0)
            paddingRightPx = getDp(0)
            paddingTopPx = getDp(0)
        }
    }

    /**
     * A non-blank field 2 is used as it stands. Otherwise the subtitle is built from an optional
     * low-rise prefix, the departure_in text, and a time. When field 3 contains the R.string.min
     * text, that text is removed and the rest is parsed: with "5 min", where the string is "min",
     * this gives 5 and appends now plus 5 minutes as HH:mm. Otherwise field 3 is appended
     * unchanged. Any exception, such as a value that isn't an integer, gives an empty subtitle.
     */
    private fun handleSubtitle(depart: List<String>) = if (depart[2].isNotBlank()) {
        depart[2]
    } else {
        try {

            val builder: StringBuilder = StringBuilder()

            if (depart.getOrNull(5) == "1") builder.append(appContext.getString(R.string.low_rise)+ ", ")
            builder.append(appContext.getString(R.string.departure_in))

            if (depart[3].contains(appContext.getString(R.string.min))) {
                val min = depart[3].replace(appContext.getString(R.string.min), "").trim().toInt()
                val formatter = DateTimeFormat.forPattern("HH:mm")
                builder.append(DateTime.now().plusMinutes(min).toString(formatter))
            } else {
                builder.append(depart[3])
            }

            builder.toString()
        } catch (e: Exception) {
            ""
        }
    }
    /**
     * Internal so that MhdUpdateRunnable can re-post itself through it.
     */
    internal var mhdHandler: Handler? = null
    /**
     * One lazy instance, so that removeCallbacks in onPause matches the runnable that was posted.
     */
    private val updateMHDTask: MhdUpdateRunnable by lazy { MhdUpdateRunnable(this) }

    override fun onResume() {
        super.onResume()
        // The first refresh runs right away, and the runnable keeps re-posting itself from then
        // on.
        mhdHandler?.post(updateMHDTask)
    }

    override fun onPause() {
        // Removing the runnable here stops the refresh loop while the fragment is paused.
        mhdHandler?.removeCallbacks(updateMHDTask)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Neither menu item is created when the refresh drawable is null.
        animator.refreshDrawable?.let {
            createMenuItem(appContext.getString(R.string.update), it) {
                showData()
            }

            if (c.showFavorite) {
                arguments?.let {
                    // getLong returns 0 when the key is missing.
                    val itemGuid = it.getLong("ITEM_GUID")

                    // If either heart icon can't be built, the method returns and no favourite
                    // item is added.
                    val favoriteIconFalse: Drawable = etDrawable(this, R.drawable.icon_srdce_00, etColor(this, R.color.toolbarMenuItemTint)) ?: return
                    val favoriteIconTrue: Drawable = etDrawable(this, R.drawable.icon_srdce_thoseg, etColor(this, R.color.toolbarMenuItemTint)) ?: return

                    favItem = createMenuItem(appContext.getString(R.string.favourite), favoriteIconFalse) {
                        // Prefs are read again on every tap, so the toggle follows changes made
                        // elsewhere.
                        val isFav = CityguidePrefs.getFavoriteItems().contains(itemGuid)

                        if (isFav) {
                            CityguidePrefs.removeFavoriteItem(itemGuid)
                            favItem?.icon = favoriteIconFalse

                            // Undo reverses the removal and restores the filled icon.
                            showUndoSnackbar(text = appContext.getString(R.string.remove_from_fav)) {
                                CityguidePrefs.addFavoriteItem(itemGuid)
                                favItem?.icon = favoriteIconTrue
                            }
                        } else {
                            CityguidePrefs.addFavoriteItem(itemGuid)
                            favItem?.icon = favoriteIconTrue

                            showUndoSnackbar(text = appContext.getString(R.string.add_to_fav)) {
                                CityguidePrefs.removeFavoriteItem(itemGuid)
                                favItem?.icon = favoriteIconFalse
                            }
                        }
                    }

                    // The starting icon reflects the stored favourite state.
                    favItem?.icon = if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) {
                        favoriteIconTrue
                    } else {
                        favoriteIconFalse
                    }
                }
            }
        }
    }
}
