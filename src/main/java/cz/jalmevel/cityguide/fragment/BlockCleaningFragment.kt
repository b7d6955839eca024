/*
 * Lists the current section's items whose first date is still ahead, and lets the user add or
 * remove WorkManager reminders for each one. showData builds a persistent widget model once. It
 * then observes the view model's filtered sections combined via zip with all work tagged
 * BLOCK_CLEANING, and rebuilds the item rows on every change. Tapping a row opens a confirm
 * dialog. prepareWoker then either cancels the item's three unique works or schedules up to three
 * reminders through planWorker. Each reminder is tagged with the item guid, so the observed work
 * list marks the row as planned.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.worker.CleaningWorker
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class BlockCleaningFragment : SectionWidgetFragment() {
    private val sectionViewModel: SectionViewModel by viewModels()

    /**
     * Kept across showData calls; its size decides whether the list has already been built, and
     * diffing against the adapter relies on it.
     */
    private val model = MyDynamicWidgetListModel()

    override fun showData() {
        // A model that is already filled means the observer registered below is still live and
        // keeps the list current, so nothing is rebuilt.
        if (model.size > 0) return
        w.showLoading()
        sectionViewModel.sectionGuid.postValue(section.guid)
        // Must run before the model is filled, because it creates searchWidget, which is read just
        // below.
        handleControls(section.controls)

        model.clear()
        searchWidget?.let {
            model.add(it)
            val separator = W.separatorWidget()
            separator.marginLeftPx = 0
            separator.marginRightPx = 0
            model.add(separator)
        }

        // Control types that ControlType.fromInt cannot map are dropped by mapNotNull.
        val controlsTypeSet = section.controls.mapNotNull { ControlType.fromInt(it.type) }.toSet()
        // Uses the same tag planWorker puts on every reminder, so enqueuing or cancelling one
        // re-runs the observer below.
        val plannedNotifications = WorkManager.getInstance(appContext).getWorkInfosByTagLiveData("BLOCK_CLEANING")

        sectionViewModel.filteredSecEag(controlsTypeSet, sectionViewModel.sections)?.zip(plannedNotifications)?.observe(this, Observer { tupple ->
            val (filteredSections, plannedNotif) = tupple
            // A null result leaves the current list as it is.
            if (filteredSections == null) return@Observer

            w.showLoading()

            val finalList = mutableListOf<ListItem>()
            val plannedNewList = mutableListOf<ListItem>()
            val otherNotPlannedList = mutableListOf<ListItem>()

            // Only the section whose guid matches this fragment's section feeds the list; any
            // other filtered sections are ignored.
            filteredSections.find { it.guid == section.guid }?.let { main ->
                main.items?.forEach { item ->
                    val firstItemDate = item.dates.firstOrNull()
                    // Only the first date counts; items without dates, or whose first date is not
                    // after now, are left out.
                    if (firstItemDate?.startDate?.after(Date()) == true) {
                        // Planned means at least one tagged work is not yet SUCCEEDED, FAILED or
                        // CANCELLED. For example, guid 42 with TODAY enqueued and WEEK_BEFORE
                        // already succeeded counts as planned.
                        val guidTagItem = plannedNotif?.filter { it.tags.contains("GUID=${item.guid}") }?.firstOrNull { !it.state.isFinished } != null
                        if (guidTagItem) {
                            plannedNewList.add(ListItem(item, main))
                        } else {
                            otherNotPlannedList.add(ListItem(item, main))
                        }
                    }
                }
            }

            // Planned items come first, then the rest, and each group keeps the section's item
            // order.
            finalList.addAll(plannedNewList)
            finalList.addAll(otherNotPlannedList)

            // Clears the rows from the previous pass so they are not duplicated; the search widget
            // is not among these types and stays at the top.
            model.removeAll {
                it is ListItemWidgetHeader
                        || it is SpaceWidget
                        || it is ListItemWidgetV2
                        || it is BusinessCardWidget
                        || it is TextWidget
            }

            model.add(SpaceWidget().apply {
                heightPx = getDp(8)
            })

            finalList.forEach { listItem ->
                listItem.item?.let { item ->
                    item.dates.firstOrNull()?.startDate?.let { firstDate ->

                        val guidTagItem = plannedNotif?.filter { it.tags.contains("GUID=${item.guid}") }?.firstOrNull { !it.state.isFinished } != null
                        // Adding the planned flag to id2Str makes a change in planned state look
                        // like a new row to the diff (e.g. "42false" becomes "42true"), so the
                        // icon and click handler are rebound.
                        val widget = ListItemWidgetV2(id2 = -1, id2Str = "${item.guid}$guidTagItem").apply {
                            val iconUrl = if (guidTagItem) "assets://zvonek" else item.iconUrl
                            val iconColor = when {
                                // Section colors are stored without '#', so "FF8800" is parsed as
                                // "#FF8800"; a blank color falls back to the default tint.
                                listItem.parentSection?.color.isNullOrBlank() -> getETColor(appContext, R.color.listItemIconTintColor)
                                else -> Color.parseColor("#${listItem.parentSection?.color}")
                            }
                            val iconStateType = if (IconStateType.openable2(item.iconUrl)) IconStateType.getStateForItem(item.guid) else IconStateType.DEFAULT
                            icon = Icon(icon = iconUrl, tintColor = iconColor, iconStateType = iconStateType)
                            // The flag is captured when the row is built; it stays current because
                            // any change to the reminders rebuilds the rows.
                            setOnClickListener { prepareWoker(guidTagItem, item) }
                            titleText = item.title ?: ""
                            subtitleText = firstDate.toString(FormatterUtils.FMT_EEEE_D_M_YYYY)
                            paddingLeftPx = 0
                            paddingRightPx = 0
                            paddingTopPx = 0
                            paddingBottomPx = 0
                            hideArrowIconIcon = true
                        }
                        model.add(widget)
                    }
                }
            }

            // Only row widgets count, so the space added above does not keep the empty message
            // from showing.
            val nonEmptyItemsCount = model.count { it is ListItemWidgetHeader || it is ListItemWidgetV2 || it is BusinessCardWidget }
            if (nonEmptyItemsCount < 1) {
                // The section's EMPTY_TEXT control supplies the message when present; otherwise
                // the generic no-items string is used.
                model.add(W.baseTextWidget(section.controls.find { it.type == ControlType.EMPTY_TEXT.value }?.value ?: appContext.getString(R.string.no_items_found)))
            }

            w.adapter?.updateDataUsingDiffByIdStr(model)
            w.recyclerView?.scrollToPosition(0)

            w.hideLoading()
        })

    }

    /**
     * Shows a confirm dialog; on OK it cancels the item's reminders if any are planned, otherwise
     * it schedules new ones.
     */
    private fun prepareWoker(guidTagItem: Boolean, item: ItemFull) {
        if (guidTagItem) {
            context?.let { context ->
                context.showOkCancelDialog(appContext.getString(R.string.notification_settings),
                        appContext.getString(R.string.notification_settings_block_cleaning_delete_STRING_ARG, item.title),
                        { _, _ ->
                            WorkManager.getInstance(appContext)
                                    .cancelUniqueWork("$WEEK_BEFORE=${item.guid}")
                            // The three unique names must match those built in planWorker from the
                            // same prefixes and guid.
                            WorkManager.getInstance(appContext)
                                    .cancelUniqueWork("$YESTERDAY=${item.guid}")
                            WorkManager.getInstance(appContext)
                                    .cancelUniqueWork("$TODAY=${item.guid}")
                        })
            }
        } else {
            context?.let { context ->
                context.showOkCancelDialog(appContext.getString(R.string.notification_settings),
                        appContext.getString(R.string.notification_settings_block_cleaning_add_STRING_ARG, item.title),
                        { _, _ ->
                            item.dates.firstOrNull()?.startDate?.let { firstItemDate ->
                                val dayInMS = 86_400_000L
                                // Offsets are counted from this timestamp in fixed 24-hour steps
                                // before the hour is set.
                                val itemDate = firstItemDate.time

                                // Optionally moves the calendar to the given time, then sets the
                                // hour and zeroes minutes and seconds; milliseconds are left
                                // unchanged.
                                fun Calendar.setTimeAtHour(initTimeMs: Long? = null, hour: Int = 8) {
                                    initTimeMs?.let { setTimeInMillis(it) }
                                    set(Calendar.HOUR_OF_DAY, hour)
                                    set(Calendar.MINUTE, 0) // set the minute to 0
                                    set(Calendar.SECOND, 0) // set the second to 0
                                }

                                val currentDate = Calendar.getInstance()
                                // Reminders are compared with today at 07:00, not with the current
                                // time.
                                currentDate.setTimeAtHour(hour = 7)

                                val weekBefore = Calendar.getInstance()
                                // Example: for an item two days from now, this lands five days ago
                                // at 08:00, is not after today 07:00, and is skipped; the
                                // day-before and same-day reminders are still planned.
                                weekBefore.setTimeAtHour(initTimeMs = (itemDate - 7 * dayInMS))

                                val dayBefore = Calendar.getInstance()
                                dayBefore.setTimeAtHour(initTimeMs = (itemDate - (1 * dayInMS)))

                                val day = Calendar.getInstance()
                                day.setTimeAtHour(initTimeMs = itemDate)

                                // Only reminders that are still in the future get scheduled
                                fun plan(compareDate: Calendar, dayString : String, dayTag: String) {
                                    if (currentDate.timeInMillis < compareDate.timeInMillis) {
                                        planWorker(compareDate, appContext.getString(R.string.STRING_ARG_block_cleaning_gonna_be_in_STRING_ARG, dayString, item.title), item.guid, dayTag)
                                    }
                                }

                                // Each reminder text names the gap as seen on the day it fires:
                                // same day says today, one day before says tomorrow, a week before
                                // says in a week.
                                plan(day, appContext.getString(R.string.today), TODAY)
                                plan(dayBefore, appContext.getString(R.string.tomorrow), YESTERDAY)
                                plan(weekBefore, appContext.getString(R.string.in_week), WEEK_BEFORE)
                            }
                        })
            }
        }
    }

    /**
     * Delay is the target time minus the current time. For example, a target of tomorrow 08:00 set
     * at 20:00 gives 43,200,000 ms. The message reaches CleaningWorker under the key TEXT.
     */
    private fun planWorker(day: Calendar, text: String, itemGuid: Long, prefixForWorker: String) {
            val nowDate = Calendar.getInstance()

            val data = Data.Builder().putString("TEXT", text).build()

            val work = OneTimeWorkRequest.Builder(CleaningWorker::class.java).setInputData(data)
                    .addTag("BLOCK_CLEANING")
                    .addTag("GUID=${itemGuid}")
                    .setInitialDelay(day.timeInMillis - nowDate.timeInMillis, TimeUnit.MILLISECONDS).build()

            // The unique name is prefix=guid, and REPLACE means planning the same reminder again
            // replaces the pending one rather than adding a second.
            WorkManager.getInstance(appContext).enqueueUniqueWork("$prefixForWorker=${itemGuid}", ExistingWorkPolicy.REPLACE, work)
    }

    /**
     * Search and sort are enabled only when the section carries the matching control.
     */
    private fun handleControls(controls: List<ControlFull>) {
        val searchControl = controls.find { it.type == ControlType.SEARCH.value }
        if (searchControl != null) {
            showSearch()
        }

        val sortControl = controls.find { it.type == ControlType.SORT.value }
        if (sortControl != null) {
            handleSort(sortControl)
        }
    }

    private var searchWidget: SearchWidget? = null
    private fun showSearch() {
        // The widget is created once; later calls keep the existing one and do not reset the
        // search text.
        if (searchWidget == null) {
            searchWidget = W.searchWidget({ searchText ->
                sectionViewModel.searchText.value = searchText
            }, sectionColor)
            // Starts the view model with an empty query before the user types anything.
            sectionViewModel.searchText.postValue("")
        }
    }

    private fun handleSort(sortControl: ControlFull) {
        // Only the first option's type is used; a sort control with no options leaves the sort
        // unchanged.
        sortControl.options.firstOrNull()?.type?.let { sortType ->
            sectionViewModel.sortType.postValue(sortType)
        }
    }

    companion object {
        /**
         * Prefixes of the unique work names; prepareWoker and planWorker must both use these to
         * cancel and schedule the same works.
         */
        const val WEEK_BEFORE = "WEEK_BEFORE"
        const val YESTERDAY = "YESTERDAY"
        const val TODAY = "TODAY"

        /**
         * Stores the section brief as a serializable argument under BUNDLE_KEY_SECTION.
         */
        fun newInstance(swc: SectionBrief) =
                BlockCleaningFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("BUNDLE_KEY_SECTION", swc)
                    }
                }
    }
}
