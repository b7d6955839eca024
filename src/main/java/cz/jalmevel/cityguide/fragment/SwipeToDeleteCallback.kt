/*
 * ItemTouchHelper callback that forwards swipes to a lambda; what happens to the row is up to the
 * caller.
 */
package cz.jalmevel.cityguide.fragment

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe (left or right) handler of list rows; rows cannot be dragged. onSwiped gets the adapter
 * position of the swiped row and the swipe direction.
 */
class SwipeToDeleteCallback(
    private val onSwiped: (position: Int, direction: Int) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Always false; with drag directions set to 0 no move starts anyway.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is read when the swipe completes.
        onSwiped(viewHolder.adapterPosition, direction)
    }
}
