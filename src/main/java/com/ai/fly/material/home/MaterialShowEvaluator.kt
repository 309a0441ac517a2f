/*
 * Tracks which fully visible RecyclerView positions are new since the last check and reports id
 * lists to a statistics service. The scroll listener, added by setListener and removed by release,
 * recomputes while dragging and when scrolling goes idle, skipping fling frames. It passes the
 * positions of the current visible range that lay outside the previous range to the Listener.
 * reportIds joins a list into a comma-separated string and sends it as the MaterialShowReport
 * event. mPublishSub and disposable are assigned from outside.
 */
package com.ai.fly.material.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.commopt.PhpStatisticsService
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.ReplaySubject
import tv.athena.core.axis.Axis

class MaterialShowEvaluator(recyclerView: RecyclerView) {

    private var recyclerView : RecyclerView? = null
    var layoutManager: LinearLayoutManager

    /**
     * lastRange holds the previous visible window and newRange the current one; both start at -1,
     * which counts as invalid.
     */
    private val lastRange = IdRange()
    private val newRange = IdRange()


    /**
     * Reused and returned by computeVisibleIds, so the Listener gets this same mutable set,
     * overwritten on the next scroll.
     */
    private val exposedIds = hashSetOf<Int>()

    private var firstVisible = 0

    private var lastVisible = 0



    private var listener: Listener? = null

    lateinit var mPublishSub : ReplaySubject<List<Int>>

    var disposable : Disposable? = null

    private val scrollListener = object : RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Skips fling frames; the idle callback below catches where the fling stops.
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_SETTLING){
                notifyListener()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                notifyListener()
            }
        }
    }

    fun setListener(listener: Listener){
        this.listener = listener
        // Scroll tracking begins only here; before this call no positions are computed.
        recyclerView?.addOnScrollListener(scrollListener)
    }


    fun release(){
        this.listener = null
        recyclerView?.removeOnScrollListener(scrollListener)

        disposable?.dispose()
    }

    private fun notifyListener(){

        val ids = computeVisibleIds()
        if (ids.isNotEmpty()){
            listener?.onIdsChanged(ids)
        }
    }

    init {
        this.recyclerView = recyclerView
        this.layoutManager = recyclerView.layoutManager as LinearLayoutManager
    }


     fun reportIds(ids : List<Int>){
        if (ids.isEmpty()){
            return
        }

        val params = HashMap<String, String>()
        val idString = joinIds(ids)
         params["Ids"] = idString

         val service = Axis.getService(PhpStatisticsService::class.java)
         service?.onEvent("MaterialShowReport", params)
    }


     fun reportIfNotEmpty(ids: List<Int>?){
        if (ids.isNullOrEmpty()){
            return
        }
        reportIds(ids)
    }

    private fun joinIds(ids: List<Int>) : String{
        val idString = StringBuffer()

        var isFirst = true
        for (id in ids){
            if (isFirst){
                idString.append(id)
                isFirst = false
            }else{
                idString.append(",").append(id)
            }
        }

        return idString.toString()
    }

    private fun computeVisibleIds() : Set<Int>{
        firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()

        // Min and max keep the range ordered. With no fully visible item, both are
        // RecyclerView.NO_POSITION (-1), so newRange is invalid and the set is just cleared.
        val start = Math.min(firstVisible, lastVisible)
        val end = Math.max(firstVisible, lastVisible)

        newRange.set(start, end)

        // 2. 额外ids

        newRange.collectMissing(lastRange, exposedIds)

        lastRange.copyFrom(newRange)

        return exposedIds
    }


    private class IdRange {
        var start = -1
        var end = -1

        operator fun contains(id: Int) : Boolean{
            // Inclusive on both ends.
            return id in (start..end)
        }



        fun collectMissing(target : IdRange, result : MutableSet<Int>){
            result.clear()
            if (!isValid()){
                return
            }

            for (id in start..end){
                if (!target.contains(id)){
                    result.add(id)
                }
            }
        }

        fun isValid() : Boolean{
            return start != -1 && end != -1
        }

        fun reset() {
            start = -1
            end = -1
        }

        fun set(first: Int, last: Int){
            start = first
            end = last
        }
        fun copyFrom(range: IdRange) {
            start = range.start
            end = range.end
        }
    }

    /**
     * After a reset, the next computation treats the whole visible range as new.
     */
    fun resetRanges() {
        lastRange.reset()
        newRange.reset()
    }

    interface Listener{
        fun onIdsChanged(ids : Set<Int>?)
    }

    companion object

}
