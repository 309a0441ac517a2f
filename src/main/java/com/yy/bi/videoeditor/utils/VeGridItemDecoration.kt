/*
 * Sets per-item offsets for a grid so the gaps look even. Horizontal offsets split each gap
 * between its two neighboring cells by column, and vertical offsets put a gap above or below rows.
 * The column is position modulo the span count, which is 1 without a GridLayoutManager.
 */
package com.yy.bi.videoeditor.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps in a grid: [horizontalSpace] between columns and [verticalSpace] between rows; with
 * include-edge the outer edges get the same gaps. Horizontal gaps are applied only when enabled.
 */
class VeGridItemDecoration(private val horizontalSpace: Int, private val verticalSpace: Int) : RecyclerView.ItemDecoration() {
    private var includeEdge = false
    private var drawHorizontal = false

    fun setIncludeEdge(includeEdge: Boolean) {
        this.includeEdge = includeEdge
    }

    fun setDrawHorizontal(drawHorizontal: Boolean) {
        this.drawHorizontal = drawHorizontal
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION (-1) marks a view no longer in the adapter; such a view gets no offsets set.
        if (position < 0) return
        val column = position % spanCount
        if (drawHorizontal) {
            if (includeEdge) {
                // With edges, space 30 and 3 columns give left/right 30/10, 20/20 and 10/30, so
                // the outer edges and every gap are 30.
                outRect.left = horizontalSpace - column * horizontalSpace / spanCount
                outRect.right = (column + 1) * horizontalSpace / spanCount
            } else {
                // Without edges, space 30 and 3 columns give 0/20, 10/10 and 20/0, so only the
                // inner gaps are 30.
                outRect.left = column * horizontalSpace / spanCount
                outRect.right = horizontalSpace - (column + 1) * horizontalSpace / spanCount
            }
        }
        // With edges the first row gets a top gap and every row a bottom gap; without them, each
        // row but the first gets a top gap, so gaps appear only between rows.
        if (if (includeEdge) position < spanCount else position >= spanCount) outRect.top = verticalSpace
        if (includeEdge) outRect.bottom = verticalSpace
    }
}
