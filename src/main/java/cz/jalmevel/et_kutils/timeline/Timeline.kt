/*
 * Renders a horizontal day-by-day timetable. Each entry of days becomes one row of event views,
 * placed by start time and duration, with an hour legend on top, hour lines behind, a day label
 * column at the side and a line for the current time. update drives each redraw: it fits the time
 * range to the data, rebuilds rows, legend and background, then repositions the now line. Clicking
 * an event selects it through the abstract hooks and opens a bottom sheet that showDetail fills;
 * hiding the sheet unselects the stored view and item.
 */
package cz.jalmevel.et_kutils.timeline

import android.graphics.Rect
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import java.util.Calendar

/**
 * Subclasses supply showDetail, selectView and unselectView, and may override getTimeView,
 * getCustomView and onViewClicked.
 */
abstract class Timeline {

    // passed as inputs
    lateinit var days: ArrayList<Pair<String, ArrayList<TimeLineItem> >>

    // main view
    lateinit var rootView: View

    /**
     * Horizontal scale used by minToDp and by event widths: at the default of 2, a 30-minute item
     * is getDp(60) wide.
     */
    var scaleDpToMin = 2 // 1 minute has 2 dp

    /**
     * Left edge of the timeline in minutes from midnight; minToDp measures every position from it,
     * so with 500 an event at 540 sits at getDp(80). setMinMaxTime replaces it whenever the data
     * has items.
     */
    var minTimeMin = 500 // 8:20
    var maxTimeMin = 1200 // 20:00

    /**
     * Whole hours, by integer division, bounding the hour legend and background lines;
     * setMinMaxTime keeps them in step with the minute bounds.
     */
    var minTimeInt = minTimeMin / 60
    var maxTimeInt = maxTimeMin / 60

    /**
     * Padding in minutes before the earliest start and after the latest end; offsetDp is half a
     * legend label's width at the default scale.
     */
    val offsetMin = 30
    val offsetDp = getDp(offsetMin * 2)

    /**
     * Rows stay at least this tall even with no events; an event in lane n gets top margin n *
     * cellHeightDp.
     */
    val minRowHeight = getDp(offsetMin)
    val cellHeightDp = getDp(93)

    /**
     * The last clicked view and item, unselected on the next click or when the sheet is hidden;
     * nothing here resets them to null.
     */
    var lastViewSelected: View? = null
    var lastItemSelected: TimeLineItem? = null

    var filterViewLayout : FrameLayout? = null
    var actualTimeView : View? = null
    /**
     * The no-argument Handler runs the once-a-minute redraw on the looper of the thread that
     * created this Timeline.
     */
    val actualTimeHandler = Handler()

    /** Overrides to define details and colors */
    abstract fun showDetail(item: TimeLineItem, resLayout: Int)
    abstract fun selectView(view: View, item: TimeLineItem)
    abstract fun unselectView(view: View, item: TimeLineItem)


    /**
     * Must run first: every other method finds its views through rootView.
     */
    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        rootView = inflater.inflate(R.layout.fragment_timeline, container, false)
        filterViewLayout = rootView.findViewById(R.id.topFilterFrameLayout)
        return rootView
    }

    /**
     * The order of the last three calls matters: drawTimetable uses the bounds from setMinMaxTime,
     * and its background rebuild detaches actualTimeView, which drawActualTime then adds back.
     */
    fun update(data: ArrayList<Pair<String, ArrayList<TimeLineItem> >>) {
        hideBottomInfoWindow()
        days = data
        setMinMaxTime()
        drawTimetable()
        drawActualTime()
    }


    /**
     ** Call this function after activity has been created
     */
    fun onActivityCreated() {
        // Both need the views inflated by createView; the sheet starts hidden until an event is
        // clicked.
        setScrollviewsListeners()
        setBottomSheetBehavior()
    }


    /**
     ** Draws whole timetable
     */
    fun drawTimetable() {
        // Clearing all three containers makes a redraw replace the old content instead of
        // appending to it.
        rootView.findViewById<LinearLayout>(R.id.timeline)?.removeAllViews()
        rootView.findViewById<LinearLayout>(R.id.verticalLegendLinearLayout)?.removeAllViews()
        rootView.findViewById<LinearLayout>(R.id.legend)?.removeAllViews()

        rootView.findViewById<LinearLayout>(R.id.timeline).addView(getVerticalSeparator())
        // getLegends also rebuilds the background hour lines as a side effect.
        rootView.findViewById<LinearLayout>(R.id.legend).addView(getLegends())

        // Each day adds a row and separator to the timeline and a label and separator to the side
        // column, so both columns hold the same sequence of heights.
        for (day in days) {
            val row = getRow()
            rootView.findViewById<LinearLayout>(R.id.timeline).addView(row)

            val greenViews = getCustomViews(day.second)
            for (view in greenViews) {
                row.addView(view)
            }

            rootView.findViewById<LinearLayout>(R.id.timeline).addView(getVerticalSeparator())

            val verticalLegendView = getVerticalLegend(day.first)
            rootView.findViewById<LinearLayout>(R.id.verticalLegendLinearLayout).addView(verticalLegendView)
            rootView.findViewById<LinearLayout>(R.id.verticalLegendLinearLayout).addView(getVerticalSeparator())

            // A row's height grows with its lanes and is known only after layout, so a one-shot
            // listener copies it to the label in the other scroll view; it removes itself so later
            // layouts do not run it again.
            row.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    row.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (verticalLegendView.height != row.measuredHeight) {
                        verticalLegendView.height = row.measuredHeight
                    }
                }
            })
        }
    }


    /*****************************************************************************************/
    /* *************************************   INFO VIEW    ************************************/

    /**
     ** Setup bottom sheet behavior. Set listeners for opened and closed sheet state
     */
    fun setBottomSheetBehavior() {
        val sheetBehavior = BottomSheetBehavior.from(rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Padding follows the sheet's visible height: peek height plus slideOffset times
                // the rest, less getDp(20). With peek 200, sheet 1000 and offset 0.5 it is 600
                // minus getDp(20); negative offsets while hiding can push it below 0, hence the
                // clamp.
                var bottomPadding =
                    (sheetBehavior.peekHeight + (bottomSheet.height - sheetBehavior.peekHeight) * slideOffset).toInt()
                bottomPadding -= getDp(20)
                if (bottomPadding < 0) {
                    bottomPadding = 0
                }
                rootView.findViewById<ConstraintLayout>(R.id.timelineConstraintLayout).setPadding(0, 0, 0, bottomPadding)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only hiding clears the highlight; collapsing or expanding keeps the selected
                // view marked.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    lets(lastViewSelected, lastItemSelected) { lastView, lastItem ->
                        unselectView(lastView, lastItem)
                    }
                }
            }
        })
    }


    /*****************************************************************************************/
    /* **************************************   SCROLL    *************************************/

    /**
     ** Sets up scroll listener for vertical legend and vertical timetable. This is to scroll together.
     */
    fun setScrollviewsListeners() {
        // Each listener copies its position to the other view. The echo call scrolls to the
        // position already held, which reports no change, so the mirroring stops after one step.
        rootView.findViewById<ScrollView>(R.id.verticalTimelaneScrollView).setOnScrollChangeListener { _, x, y, _, _ ->
            rootView.findViewById<ScrollView>(R.id.verticalLegendScrollview).scrollTo(x, y)
        }

        rootView.findViewById<ScrollView>(R.id.verticalLegendScrollview).setOnScrollChangeListener { _, x, y, _, _ ->
            rootView.findViewById<ScrollView>(R.id.verticalTimelaneScrollView).scrollTo(x, y)
        }
    }
    /**************************************************************************************************************************/


    fun setMinMaxTime() {
        val items = arrayListOf<TimeLineItem>()
        days.forEach { items.addAll(it.second) }
        val min = items.minByOrNull { it.startTimeMin() }
        val max = items.maxByOrNull { it.startTimeMin()  + it.durationMin() }

        // With no items both bounds keep their previous values. Example: earliest start 480 and
        // latest end 1000 give minTimeMin 450, minTimeInt 7, maxTimeMin 1030 and maxTimeInt 17.
        if (min != null) {
            minTimeMin = min.startTimeMin() - offsetMin
            minTimeInt = minTimeMin / 60
        }

        if (max != null) {
            maxTimeMin = max.startTimeMin()  + max.durationMin() + offsetMin
            maxTimeInt = maxTimeMin / 60
        }
    }

    /**
     * The range is inclusive, so bounds 7..17 give 11 labels; hour 7 lies before minTimeMin (420 <
     * 450), so its label gets a negative margin.
     */
    fun getLegends() : FrameLayout {
        val row = getRow()
        for (time in minTimeInt .. maxTimeInt) {
            row.addView(getTimeView(time))
        }
        fillBackground()
        return row
    }

    /**
     * May be called repeatedly: the view is created once, re-added only when detached, and only
     * its layout params change.
     */
    fun drawActualTime() {

        if (actualTimeView == null) {
             actualTimeView = View(rootView.context)
             ViewCompat.setElevation(actualTimeView!!, 5f)
             actualTimeView?.setBackgroundColor(getETColor(getAppContext(), R.color.timelineActualTimeColor))
        }
        if (actualTimeView?.parent == null) {
             rootView.findViewById<FrameLayout>(R.id.backgroundFrameLayout).addView(actualTimeView)
        }

        val dpWidth = getDp(2)
        val lp = FrameLayout.LayoutParams(dpWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        val now = Calendar.getInstance()
        val hour =  now.get(Calendar.HOUR_OF_DAY)
        val minute =  now.get(Calendar.MINUTE)
        // Minutes since local midnight; at 13:05 this is 785, which with minTimeMin 450 puts the
        // line at getDp(670).
        val minuteForTimeline = hour * 60 + minute
        lp.marginStart = minToDp(minuteForTimeline)

        actualTimeView?.layoutParams = lp
        // Reschedules itself every minute; earlier pending callbacks on the same handler are
        // removed first so only one chain runs.
        actualTimeHandler.removeCallbacksAndMessages(null)
        actualTimeHandler.postDelayed({
            drawActualTime()
        }, 60_000)
    }

    /**
     * Clearing the frame also detaches actualTimeView; one getDp(1) line is then drawn at each
     * whole hour.
     */
    fun fillBackground() {
        rootView.findViewById<FrameLayout>(R.id.backgroundFrameLayout).removeAllViews()
        for (i in minTimeInt .. maxTimeInt) {
            val separatorView = View(rootView.context)

            val dpWidth = getDp(1)
            val lp = FrameLayout.LayoutParams(dpWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.marginStart = minToDp(i * 60)
            separatorView.layoutParams = lp
            separatorView.setBackgroundColor(getETColor(getAppContext(), R.color.timelineSeparatorColor))
            rootView.findViewById<FrameLayout>(R.id.backgroundFrameLayout).addView(separatorView)
        }
    }

    /**
     ** @return TextView for Legend (hours on top)
     */
    open fun getTimeView(i: Int): TextView {
        val textView = TextView(rootView.context)
        val lp = FrameLayout.LayoutParams(scaleDpToMin * getDp(60), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Shifting left by offsetDp, half the label width at the default scale, centres the text
        // over its hour line.
        lp.setMargins(minToDp(i * 60) - offsetDp, 0, 0, 0)

        textView.text =  "$i:00"

        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.layoutParams = lp
        return textView
    }

    // region UTILS
    /** @return vertical separator between each row view */
    fun getVerticalSeparator(): View {
        val separator = View(rootView.context)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))
        separator.layoutParams = lp
        separator.setBackgroundColor(getETColor(getAppContext(), R.color.timelineSeparatorColor))
        return separator
    }

    /** @return vertical legend with name of row (day name or date) */
    fun getVerticalLegend(text: String): TextView {
        val tv = TextView(rootView.context)

        // Shows at most two characters in upper case, so "monday" becomes "MO"; a one-character or
        // empty string is only upper-cased.
        val displayText = if (text.length > 1) text.subSequence(0,2).toString().toUpperCase() else text.toUpperCase()
        tv.text = displayText
        tv.setTextColor(getETColor(getAppContext(), R.color.white))

        val lp = LinearLayout.LayoutParams(getDp(26), ViewGroup.LayoutParams.WRAP_CONTENT)
        tv.setPadding(getDp(2),0,getDp(2),0)
        tv.gravity = Gravity.CENTER
        tv.setBackgroundColor(getETColor(getAppContext(), R.color.colorAccent, 0.9f))

        tv.layoutParams = lp
        return tv
    }

    /** @return Empty row */
    fun getRow(): FrameLayout {
        val container = rootView.findViewById<LinearLayout>(R.id.timeline)
        val view = FrameLayout(container.context)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setPadding(0, getDp(1), 0, getDp(1))
        // Rows wrap their content, so height comes from the lowest lane used; minimumHeight keeps
        // an empty day at minRowHeight.
        view.minimumHeight = minRowHeight
        view.layoutParams = lp
        return view
    }

    /**
     ** Returns list of views. Each view represent one event in given day
     */
    fun getCustomViews(dayItems: ArrayList<TimeLineItem>): ArrayList<View> {

        val views = arrayListOf<View>()

        dayItems.forEach { timelineItem ->
            // start position of the item
            val startTimeDp = minToDp(timelineItem.startTimeMin())
            val endTimeDp = startTimeDp + getDp(timelineItem.durationMin() * scaleDpToMin)

            // rows already occupied by overlapping items
            val vels = ArrayList((0..100).map { false })

            println("XXXXX addItem: " + timelineItem.title())
            views.forEach {
                println("XXXXX it.marginLeft ${(it.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0} <=  startTimeDp $startTimeDp && startTimeDp  $startTimeDp <= ${((it.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) + it.layoutParams.width}")
                // A view counts as overlapping when this item's span meets its left margin
                // plus width, inclusive at both ends, so an item starting exactly where another
                // ends still takes a new lane.
                if (((it.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) <= endTimeDp && startTimeDp <=( (it.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?: 0) + it.layoutParams.width) {
                    vels[(it.tag as Int)] = true
                }
            }

            // Takes the lowest free lane. At the default scale: A from 540 to 600 takes lane 0; B
            // from 570 to 630 overlaps A and takes lane 1; C from 600 to 660 touches A's end and
            // overlaps B, so it takes lane 2 with top 2 * cellHeightDp.
            val row = vels.indexOf(false)
            val topDp = row * cellHeightDp
            val view = getCustomView(timelineItem, minToDp(timelineItem.startTimeMin()), topDp, getDp(timelineItem.durationMin() * scaleDpToMin), cellHeightDp)
            view.tag = row
            view.setOnClickListener { onViewClicked(it, timelineItem) }
            views.add(view)

        }

        return views
    }

    open fun onViewClicked(view: View, item: TimeLineItem) {
        // Unselects the stored pair before selecting the new one, then stores the new pair for the
        // hide callback and the next click.
        lets(lastViewSelected, lastItemSelected) { lastView, lastItem ->
            unselectView(lastView, lastItem)
        }

        selectView(view, item)

        lastViewSelected = view
        lastItemSelected = item

        // showBottomInfoWindow reads lastItemSelected, so the pair must be stored first.
        showBottomInfoWindow()

        // scroll the timeline when the clicked view is not visible
        Handler().postDelayed({
            val bounds = Rect()
            rootView.findViewById<ScrollView?>(R.id.verticalTimelaneScrollView)?.getHitRect(bounds)
            if (!view.getLocalVisibleRect(bounds)) {
                rootView.findViewById<ScrollView>(R.id.verticalTimelaneScrollView).smoothScrollBy(0, getDp(300))
            }
        }, 200L)
    }

    /** Shows info window from bottom with all informations about selected event */
    fun showBottomInfoWindow() {
        val params = rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams
        // The sheet is sized to the coordinator's height; a sheet already collapsed or expanded
        // keeps its state and only gets new detail content.
        params.height = rootView.findViewById<CoordinatorLayout>(R.id.frameLayout).height
        rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams = params

        val bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        lastItemSelected?.let { showDetail(it, R.id.infoWindowFrameLayout) }
    }

    /** Hides info window */
    fun hideBottomInfoWindow() {
        val bottomSheetBehavior =
            rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)?.let { BottomSheetBehavior.from(it) }
        // Does nothing when the sheet view is not found.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    // endregion UTILS

    open fun getCustomView(item: TimeLineItem, left: Int, top: Int, width: Int, height: Int): View {
        val view = View(rootView.context)
        // getCustomViews reads these margins and this width back to find overlaps, so overriding
        // views should be placed the same way.
        val lp = FrameLayout.LayoutParams(width, height)
        lp.setMargins(left, top, 0, 0)
        view.layoutParams = lp

        return view
    }


    /**
     ** Convert minutes (int num) to its position in view (dp size)
     ** @param minutes total minutes (from 0:00)
     */
    fun minToDp(minutes: Int): Int = getDp((minutes - minTimeMin) * scaleDpToMin)
}
