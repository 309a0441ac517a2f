/*
 * ItemTouchHelper drives the calls. A long press starts a drag and reaches onItemSelected, each
 * crossing of another item reaches onItemMove, and the release reaches onItemDrop through
 * clearView. The listener moves its own data and notifies the adapter; onMove answers true, so the
 * helper treats each step as done.
 */
package com.ai.material.videoeditor3.widget

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag to reorder the items of a strip (no swipe). The listener hears the picked-up
 * holder, every move step and the drop (final position and item view).
 */
class ItemTouchCallback(private val listener: OnItemTouchListener) : ItemTouchHelper.Callback() {

    interface OnItemTouchListener {
        fun onItemSelected(viewHolder: RecyclerView.ViewHolder)

        fun onItemMove(fromPos: Int, toPos: Int)

        fun onItemDrop(position: Int, itemView: View)
    }

    /**
     * The drag flags allow all four directions, which suits a grid as well as a row; zero swipe
     * flags turn swiping off.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Either position can be RecyclerView.NO_POSITION, -1, while adapter updates are pending.
        listener.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // On release this runs again with a null holder and the idle state, which is not passed
        // on.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            listener.onItemSelected(viewHolder)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        listener.onItemDrop(viewHolder.adapterPosition, viewHolder.itemView)
    }
}
