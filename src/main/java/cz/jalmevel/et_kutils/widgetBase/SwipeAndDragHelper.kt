/*
 * Adapts ItemTouchHelper callbacks to a delegate. getMovementFlags allows drag and swipe according
 * to type and holder. onMove reports each step and records where the drag began and where it is
 * now. clearView reports the whole move once and resets that record.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * ItemTouchHelper callback for the widget list. Rows are dragged up and down and swiped sideways,
 * as type allows; dragging is started by the widget itself (isDragAndDrop on its holder), never by
 * a plain long press.
 */
class SwipeAndDragHelper(
    private val delegate: SwipeAndDragHelperDelegate,
    private val type: Type
) : ItemTouchHelper.Callback() {

    enum class Type {
        SWIPE, DRAG, SWIPE_AND_DRAG
    }

    interface SwipeAndDragHelperDelegate {
        /** A row moved one step while being dragged. */
        fun onViewMoved(oldPosition: Int, newPosition: Int)

        /** A row was swiped away. */
        fun onViewSwiped(position: Int)

        /** A drag ended: the row went from oldPosition to newPosition. */
        fun onLastViewMoved(oldPosition: Int, newPosition: Int)
    }

    /**
     * Delegate that runs onMoved after every step of a drag.
     */
    class MoveSwipeAndDragHelperDelegate(private val onMoved: () -> Unit) : SwipeAndDragHelperDelegate {
        override fun onViewMoved(oldPosition: Int, newPosition: Int) {
            onMoved()
        }

        override fun onViewSwiped(position: Int) {}

        override fun onLastViewMoved(oldPosition: Int, newPosition: Int) {}
    }

    /**
     * NO_POSITION in both fields means no drag is in progress; onMove sets them and clearView
     * resets them.
     */
    private var dragFrom: Int = RecyclerView.NO_POSITION
    private var dragTo: Int = RecyclerView.NO_POSITION

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val canDrag = (viewHolder as? MyDynamicWidget.DynamicViewHolder)?.isDragAndDrop == true
        // E.g. SWIPE_AND_DRAG with a holder whose isDragAndDrop is false allows only swipes; a
        // holder of another class never drags.
        val dragFlags = if (type != Type.SWIPE && canDrag) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        val swipeFlags = if (type != Type.DRAG) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = type != Type.DRAG

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only rows that may be dragged can take another row's place.
        if ((target as? MyDynamicWidget.DynamicViewHolder)?.isDragAndDrop != true) {
            return false
        }
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        // dragFrom keeps the first step's start and dragTo the latest target: dragging row 2 to 5
        // reports onViewMoved(2, 3), (3, 4), (4, 5) and then onLastViewMoved(2, 5).
        if (dragFrom == RecyclerView.NO_POSITION) {
            dragFrom = from
        }
        dragTo = to
        delegate.onViewMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        delegate.onViewSwiped(viewHolder.adapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // A swipe also ends in clearView, but with no onMove the fields are still NO_POSITION, so
        // no move is reported.
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION) {
            delegate.onLastViewMoved(dragFrom, dragTo)
        }
        dragFrom = RecyclerView.NO_POSITION
        dragTo = RecyclerView.NO_POSITION
    }
}
