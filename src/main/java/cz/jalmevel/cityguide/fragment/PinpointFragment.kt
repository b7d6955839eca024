/*
 * Builds the pinpoint home screen as a dynamic widget list of latest news, coming events and,
 * optionally, favourite items. The widget provider's loadData runs the base load and then
 * showData. showData observes one zipped source of news messages, events and the favourite rows
 * loaded from the database by the GUIDs saved in preferences. On each emission where all three
 * parts are present, it builds a new list model and passes it to the adapter. Each section gets a
 * header, a placeholder text when it is empty, and then its resolved items.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WeatherWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class PinpointFragment: BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.pinpoint_fragment_title)

    override val w: BaseWidgetProvider2 = object: BaseWidgetProvider2() {
        // Requires the fragment to be attached when the adapter is created, because activity!!
        // throws otherwise.
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun loadData() {
            super.loadData()
            // Calling showData here ties list building to every data load of the provider.
            showData()
        }

        override fun initAdditional() {
            super.initAdditional()
            if (c.toolbarType != 1) {
                scrollBarHeight = 100.getDp()
            }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // Bottom navigation handling runs only when the host is a MainActivity; other hosts skip
        // it.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun showData() {
        // This set is read once per showData call. The favourites header and placeholder depend on
        // it, while the favourite items come from the database query. A null set becomes an empty
        // GUID list.
        val favorite = CityguidePrefs.favoriteItems
        viewModel.pinpointEvents.observe(this) {}
        viewModel.pinpointMsg.zip(
            viewModel.pinpointEvents,
            App.database.itemDao().loadByGuids(favorite?.toList().orEmpty())
        ).observe(this) {
            // If any of the three parts is still null, the emission is ignored and the adapter
            // keeps its previous list.
            val msgs    = it.first  ?: return@observe
            val events  = it.second ?: return@observe
            val favorites  = it.third ?: return@observe

            val listModel = MyDynamicWidgetListModel()
            listModel.add(SpaceWidget().apply { heightPx = 8.getDp() })
            if (c.weatherDefaultLatitude != null && c.weatherDefaultLongitude != null) {
                listModel.add(WeatherWidget())
            }
            listModel.add(
                W.listHeaderWidget(
                    appContext.getString(R.string.latest_news),
                    first = true,
                    showAll = if (msgs.isEmpty()) "" else appContext.getString(R.string.show_all)
                ) {
                    App.database.sectionDao().loadBriefByUrl("cityguide://news").let { live ->
                        live.observe(this) {
                            // The observer is removed after the first value, so one click
                            // navigates once and later database updates do not navigate again.
                            live.removeObservers(this)
                            navigator?.navigate(it)
                        }
                    }
                }
            )
            if (msgs.isEmpty()) {
                listModel.add(W.baseTextWidget(appContext.getString(R.string.unavailable_news)).apply {
                    paddingTopPx = 0.getDp()
                })
            }
            listModel.addAll(ListItemResolver.resolve(msgs.map { ListItem(it, null) }, navigator))

            // at most three events that still have relevant dates, ordered by date
            val eventsTmp = events.filter { !ItemUtils.getRelevantDates(it.dates).isNullOrEmpty() }.sortedWith(DatesComparator).let {
                // minOf keeps subList in range: 5 matching events give indices 0 to 3, and 2
                // events give 0 to 2.
                it.subList(0, minOf(it.size, 3))
            }

            listModel.add(
                W.listHeaderWidget(
                    appContext.getString(R.string.coming_events),
                    first = false,
                    showAll = if (eventsTmp.isEmpty()) "" else appContext.getString(R.string.show_all)
                ) {
                    App.database.sectionDao().loadBriefByUrl(c.eventsScheme).let { live ->
                        live.observe(this) {
                            live.removeObservers(this)
                            navigator?.navigate(it)
                        }
                    }
                }
            )
            if (eventsTmp.isEmpty()) {
                listModel.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)).apply {
                    paddingTopPx = 0.getDp()
                })
            }
            listModel.addAll(ListItemResolver.resolve(eventsTmp.map { ListItem(it, null) }, navigator))

            if (c.showFavorite) {
                listModel.add(
                    W.listHeaderWidget(
                        appContext.getString(R.string.favourite),
                        first = false,
                        showAll = if (favorite.isNullOrEmpty()) "" else appContext.getString(R.string.show_all)
                    ) {
                        navigator?.navigate(FavoriteFragment())
                    }
                )
                if (favorite.isNullOrEmpty()) {
                    listModel.add(W.baseTextWidget(appContext.getString(R.string.unavailable_favourites)).apply {
                        paddingTopPx = 0.getDp()
                    })
                }
                listModel.addAll(ListItemResolver.resolve(favorites.map { ListItem(it, null) }, navigator))
            }

            // The new model replaces the whole list. If the adapter is null, the model is dropped.
            w.adapter?.updateData(listModel)
        }
    }
}
