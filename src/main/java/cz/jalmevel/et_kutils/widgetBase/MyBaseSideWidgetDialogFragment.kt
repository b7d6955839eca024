/*
 * Shows a list as a dialog that slides in from one screen edge. onCreateDialog inflates the
 * layout, wires up the list with a linear layout manager and an adapter, and builds the dialog
 * through initDialog. It then anchors and animates the window according to direction_ and sizes
 * the list and its LinearLayout parent. Touches on the list also go to a gesture detector, whose
 * fling listener dismisses the dialog when the swipe points back toward the edge it came from. The
 * setters only store values, so they take effect only if they are called before the dialog is
 * created.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.R

open class MyBaseSideWidgetDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    private var layout = R.layout.fragment_my_dynamic_base_dialog
    var widthPercent: Float? = null
    val SWIPE_MIN_DISTANCE = 120
    val SWIPE_THRESHOLD_VELOCITY = 200
    var widthPx: Int? = null
    var heightPercent: Float? = null
    var heightPx: Int? = null
    var widthViewType: Int? = null
    var heightViewType: Int? = null
    var direction_: Direction = Direction.FROM_RIGHT
    enum class Direction {
        FROM_LEFT, FROM_RIGHT, FROM_TOP, FROM_BOTTOM
    }

    /**
     * A null argument clears that option. In onCreateDialog, viewType overrides pixels, which
     * overrides percent: percent 0.8 on a 1080 px wide screen gives 864, but if pixels 500 is also
     * given, the width is 500.
     */
    fun setWidth(percent: Float? = null, pixels: Int? = null, viewType: Int? = null) {
        this.widthPercent = percent
        this.widthPx = pixels
        this.widthViewType = viewType
    }
    fun setDirection(direction: Direction) {
        this.direction_ = direction
    }
    fun setHeight(percent: Float? = null, pixels: Int? = null, viewType: Int? = null) {
        this.heightPercent = percent
        this.heightPx = pixels
        this.heightViewType = viewType
    }

    open fun getLayout(): Int {
        return layout
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Called first, before this method builds the list, the layout manager and the adapter.
        initAdditional()
        if (recyclerView?.parent == null) {
            recyclerView = RecyclerView(context!!)
        } else {
            recyclerView = null
            recyclerView = RecyclerView(context!!)
        }
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(getLayout(), null)
        // The list in use from here on is the one found in the inflated layout, not either
        // RecyclerView created above.
        recyclerView = layout.findViewById(R.id.recyclerView)
        layoutManager = LinearLayoutManager(activity)
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }
        if (adapter == null) {
            adapter = createAdapter()
        }
        loadData()
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }
        val dialog = initDialog(layout)

        // feed the list's touches to the swipe detector without consuming them
        recyclerView?.addOnItemTouchListener(object: RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }

            // Returning false leaves each event to the list for scrolling and clicks, while the
            // detector still sees it.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)

                return false
            }
        })

        val window = dialog.window
        if (window != null) {
            val params = window.attributes
            if (params != null) {
                when (direction_) {
                    // Each direction pins the window to its own edge, for example FROM_RIGHT to
                    // the top-right corner and FROM_BOTTOM to the bottom centre; the margins are
                    // zeroed below.
                    Direction.FROM_RIGHT -> params.gravity = Gravity.TOP or Gravity.RIGHT
                    Direction.FROM_LEFT -> params.gravity = Gravity.TOP or Gravity.LEFT
                    Direction.FROM_TOP -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    Direction.FROM_BOTTOM -> params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
                params.horizontalMargin = 0f
                params.verticalMargin = 0f
                when (direction_) {
                    Direction.FROM_LEFT -> params.windowAnimations = R.style.LeftRightAnimation
                    Direction.FROM_RIGHT -> params.windowAnimations = R.style.RightLeftAnimation
                    Direction.FROM_TOP -> params.windowAnimations = R.style.TopBottomAnimation
                    Direction.FROM_BOTTOM -> params.windowAnimations = R.style.BottomTopAnimation
                }
            }
        }

        // Unset sizes stay WRAP_CONTENT. Later assignments win, so the order percent, pixels,
        // viewType sets the precedence.
        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        widthPercent?.let { width = (resources.displayMetrics.widthPixels * it).toInt() }
        heightPercent?.let { height = (resources.displayMetrics.heightPixels * it).toInt() }
        widthPx?.let { width = it }
        heightPx?.let { height = it }
        widthViewType?.let { width = it }
        heightViewType?.let { height = it }
        // The same size goes to the list and, when the parent is a LinearLayout, to that parent as
        // well.
        recyclerView?.layoutParams?.height = height
        recyclerView?.layoutParams?.width = width
        (recyclerView?.parent as? LinearLayout)?.layoutParams?.height = height
        (recyclerView?.parent as? LinearLayout)?.layoutParams?.width = width

        return dialog
    }

    override fun initDialog(layout: View): Dialog {
        // Builds the dialog with the SiderDialogTheme style and uses layout as its content view.
        val builder = AlertDialog.Builder(activity!!, R.style.SiderDialogTheme)
        builder.setView(layout)
        return builder.create()
    }

    /**
     * Created when the fragment is constructed, from the value of activity at that moment. It
     * receives events only through the list's touch listener.
     */
    val detector = GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

            // A fling counts when its travel along one axis exceeds 120 px and its speed on that
            // axis exceeds 200 px/s. For example, x moving from 400 to 250 at -300 px/s is a
            // leftward swipe, and it closes only a FROM_LEFT dialog.
            if (e1 != null && e2 != null)
                if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (direction_ == Direction.FROM_LEFT)
                        dialog?.dismiss()
                } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (direction_ == Direction.FROM_RIGHT)
                        dialog?.dismiss()
                } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    if (direction_ == Direction.FROM_TOP)
                        dialog?.dismiss()
                } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    if (direction_ == Direction.FROM_BOTTOM)
                        dialog?.dismiss()
                }

            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

}
