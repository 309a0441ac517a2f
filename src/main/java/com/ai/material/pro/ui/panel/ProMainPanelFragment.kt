/*
 * Hosts the effect editing panel: a child effect category fragment, a child user input fragment
 * and a horizontal strip of custom effects backed by InputEffectAdapter. onAttach takes the parent
 * fragment as both change listener and custom effect callback, onCreateView builds the strip with
 * a header row, and onActivityCreated forwards the category fragment's events to the panel
 * listener. On the first resume it configures the user input fragment from the activity-scoped
 * view model. Selection lives only in adapter.currSelectedItem, and every method that changes it
 * notifies the old and new rows so convert redraws their highlight.
 */
package com.ai.material.pro.ui.panel

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.material.pro.ProVideoOptions
import com.ai.material.pro.bean.EffectContext
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.ui.ProBaseFragment
import com.ai.material.pro.ui.ProVideoEditViewModel
import com.ai.material.proeditor.R
import com.ai.material.videoeditor3.ui.callback.ModificationListener
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.widget.ClickZoomTouchListener

class ProMainPanelFragment : ProBaseFragment() {
    private lateinit var effectCateFragment: ProEffectMainFragment
    private val proVideoEditViewModel by activityViewModels<ProVideoEditViewModel>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var userInputFragment: ProUserInputFragment

    private val proUserInputFragmentTAG = "user_input_fragment"
    /**
     * Created with the fragment and kept across view recreation, so its data and selection outlive
     * onDestroyView.
     */
    private val adapter = InputEffectAdapter()
    private var onUIChangedListener: ModificationListener? = null
    private var onCustomEffectCallback: OnCustomEffectCallback? = null
    private var mProEffectPanelListener: ProEffectPanelListener? = null

    private fun initRecyclerView() {
        // Clicks go to the parent through onCustomEffectCallback. The bounds check drops positions
        // outside adapter.data, so a stale or header position never indexes the list.
        adapter.setOnItemClickListener { _, _, position ->
            if (position >= 0 && position < adapter.data.size) {
                onCustomEffectCallback?.onCustomEffectClick(adapter.data[position])
            }
        }
        adapter.onAdapterItemDeleteListener = object : OnAdapterItemDeleteListener {
            override fun onDelete(effectContext: EffectContext) {
                onCustomEffectCallback?.onCustomEffectDelete(effectContext)
            }
        }
    }

    private fun initUserInputFragment() {
        val proVideoOptions: ProVideoOptions = proVideoEditViewModel.proVideoOptions
        userInputFragment =
            (childFragmentManager.findFragmentByTag(proUserInputFragmentTAG) as? ProUserInputFragment)!!
        userInputFragment.setInputList(proVideoOptions.inputBeanList)
        userInputFragment.setInputResourcePath(proVideoOptions.inputResourcePath)
        userInputFragment.setVideoInputBean(proVideoOptions.videoInputBean)
        userInputFragment.setMaterialInfo(proVideoOptions.materialId, proVideoOptions.materialName)
        // Relays each change event to the parent unchanged. The relay object captures this
        // fragment, so events after onDetach reach nothing because onUIChangedListener is then
        // null.
        userInputFragment.setOnUIChangedListener(object : ModificationListener {
            override fun preChanged() {
                onUIChangedListener?.preChanged()
            }

            override fun onChanged(modificationCollector: ModificationCollector) {
                onUIChangedListener?.onChanged(modificationCollector)
            }

            override fun onCancel() {
                onUIChangedListener?.onCancel()
            }
        })
        // Runs after all the setters so init sees the options, and before restoreComponentState so
        // the saved state is applied to components that already exist.
        userInputFragment.init()
        userInputFragment.restoreComponentState(proVideoEditViewModel.userInputData)
    }

    fun addCustomEffect(effectContext: EffectContext) {
        // The selection is set before addData, so the new row is drawn highlighted when bound.
        // Notifying last then clears the highlight on the previous row; a null last is skipped by
        // the adapter overload.
        val last = adapter.currSelectedItem
        adapter.currSelectedItem = effectContext
        adapter.addData(effectContext)
        adapter.notifyItemChanged(last)
    }

    val playButton: View?
        get() = view?.findViewById<ImageView>(R.id.playBtn)

    /**
     * Needs userInputFragment to be initialized, which happens on the first resume; reading it
     * earlier throws UninitializedPropertyAccessException. Each read builds a fresh Bundle.
     */
    val userInputData: Bundle?
        get() {
            val savedInstanceState = Bundle()
            userInputFragment.saveComponentState(savedInstanceState)
            return savedInstanceState
        }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        effectCateFragment =
            childFragmentManager.findFragmentById(R.id.effect_fragment) as ProEffectMainFragment
        effectCateFragment.setListener(object : ProEffectMainFragment.ProEffectCateListener {
            override fun confirmEdit() {
                mProEffectPanelListener?.confirmEdit()
            }

            override fun catePanelDidAppear() {
                mProEffectPanelListener?.catePanelDidAppear()
            }

            override fun catePanelDidDisAppear() {
                mProEffectPanelListener?.catePanelDidDisAppear()
            }
        })
        initRecyclerView()
        // The user input fragment is set up only once, after the first resume
        lifecycleScope.launchWhenResumed {
            if (!this@ProMainPanelFragment::userInputFragment.isInitialized) {
                initUserInputFragment()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment must implement both ModificationListener and OnCustomEffectCallback,
        // or attaching throws ClassCastException.
        onUIChangedListener = parentFragment as ModificationListener
        onCustomEffectCallback = parentFragment as OnCustomEffectCallback
    }

    fun onBackPressed(): Boolean {
        return effectCateFragment.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View? {
        val view = VeServices.getInstance()
            .getLayoutInflater(this)
            .inflate(R.layout.material_pro_main_panel_fragment, container, false)
        val header = VeServices.getInstance().getLayoutInflater(this).inflate(R.layout.material_pro_user_input_header, null)
        // Index -1 appends the header, which then sits at adapter position 0. This is why item
        // positions are offset by headerLayoutCount.
        adapter.addHeaderView(header, -1, LinearLayout.HORIZONTAL)
        adapter.headerLayout?.gravity = Gravity.CENTER_VERTICAL
        recyclerView = view.findViewById(R.id.recycler_view)
        val manager = LinearLayoutManager(inflater.context)
        manager.setOrientation(LinearLayoutManager.HORIZONTAL)
        recyclerView.setLayoutManager(manager)
        recyclerView.setAdapter(adapter)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Only the parent callbacks are cleared here; mProEffectPanelListener keeps whatever
        // setConfirmEditListener gave it.
        onUIChangedListener = null
        onCustomEffectCallback = null
    }

    fun removeCustomEffect(effectContext: EffectContext) {
        // The selection is cleared first so the removed item is not left as currSelectedItem.
        // Items are matched with equals.
        if (adapter.currSelectedItem == effectContext) {
            adapter.currSelectedItem = null
        }
        val index =
            adapter.data.indexOfFirst { it == effectContext }
        if (index >= 0) {
            adapter.remove(index)
        }
    }

    fun setConfirmEditListener(l: ProEffectPanelListener) {
        this.mProEffectPanelListener = l
    }

    fun setCurrSelectedCustomEffect(currSelectedItem: EffectContext?) {
        // Returning early on an equal selection avoids redundant redraws. Otherwise both the old
        // and the new row are notified, and null values are ignored by the overload.
        if (currSelectedItem == adapter.currSelectedItem) {
            return
        }
        val last = adapter.currSelectedItem
        adapter.currSelectedItem = currSelectedItem
        adapter.notifyItemChanged(last)
        adapter.notifyItemChanged(currSelectedItem)
    }

    fun setPlayButtonState(play: Boolean) {
        // true shows the stop icon, and false shows the play icon.
        if (play) {
            view?.findViewById<ImageView>(R.id.playBtn)
                ?.setImageResource(R.drawable.material_pro_ic_stop)
        } else {
            view?.findViewById<ImageView>(R.id.playBtn)
                ?.setImageResource(R.drawable.material_pro_ic_play)
        }
    }

    /**
     * Matches by skyEffectTrackId, not by object identity. If no row has that id the selection
     * becomes null, which still clears the old highlight.
     */
    fun setCurrSelectedCustomEffect(effectWrapper: EffectWrapper?) {
        val last = adapter.currSelectedItem
        if (effectWrapper != null) {
            adapter.currSelectedItem = adapter.data.find {
                it.wrapper.skyEffectTrackId == effectWrapper.skyEffectTrackId
            }
        } else {
            adapter.currSelectedItem = null
        }
        if (last == adapter.currSelectedItem) {
            return
        }
        adapter.notifyItemChanged(last)
        adapter.notifyItemChanged(adapter.currSelectedItem)
    }

    /** Empties the strip; gives the effects it showed. */
    fun clearCustomEffects(): List<EffectContext>? {
        // toList copies the data before setList(null) empties the adapter, so the caller gets a
        // non-null snapshot of what was shown.
        val shown = adapter.data.toList()
        adapter.currSelectedItem = null
        adapter.setList(null)
        return shown
    }

    fun removeCustomEffect(effectWrapper: EffectWrapper) {
        // Matches by skyEffectTrackId like the overload above. The selection is cleared only when
        // it carries the same id.
        if (adapter.currSelectedItem?.wrapper?.skyEffectTrackId == effectWrapper.skyEffectTrackId) {
            adapter.currSelectedItem = null
        }
        val index = adapter.data.indexOfFirst {
            it.wrapper.skyEffectTrackId == effectWrapper.skyEffectTrackId
        }
        if (index >= 0) {
            adapter.remove(index)
        }
    }

    interface OnAdapterItemDeleteListener {
        fun onDelete(effectContext: EffectContext)
    }

    class InputEffectAdapter :
        BaseQuickAdapter<EffectContext, BaseViewHolder>(R.layout.material_pro_item_custom_effect) {
        /**
         * A single touch listener instance is shared by every row view.
         */
        private val clickZoomTouchListener = ClickZoomTouchListener(0.9f)
        var currSelectedItem: EffectContext? = null
        var onAdapterItemDeleteListener: OnAdapterItemDeleteListener? = null

        /**
         * Converts a data item to an adapter position by adding the header count. For example,
         * with one header, the item at data index 2 is refreshed at position 3.
         */
        fun notifyItemChanged(effectContext: EffectContext?) {
            if (effectContext != null) {
                val itemPosition =
                    this@InputEffectAdapter.data.indexOfFirst { it == effectContext }
                notifyItemChanged(itemPosition + headerLayoutCount)
            }
        }

        override fun convert(helper: BaseViewHolder, item: EffectContext) {
            val imageView = helper.getView<ImageView>(R.id.image_view)
            Glide.with(imageView).load(item.config.item.effImg)
                .into(imageView)
            helper.itemView.setOnTouchListener(clickZoomTouchListener)
            val deleteIv = R.id.deleteIv
            // The click listener is set again on every bind, so a recycled view reports the item
            // it currently shows rather than an earlier one.
            helper.getView<View>(deleteIv).setOnClickListener {
                onAdapterItemDeleteListener?.onDelete(
                    item
                )
            }

            // Only the selected item shows its stroke and delete button, so deletion is possible
            // only on the highlighted effect.
            if (currSelectedItem == item) {
                helper.setVisible(R.id.strokeView, true)
                helper.setVisible(deleteIv, true)
            } else {
                helper.setVisible(R.id.strokeView, false)
                helper.setVisible(deleteIv, false)
            }
        }
    }

    interface ProEffectPanelListener {
        fun confirmEdit()

        fun catePanelDidAppear()

        fun catePanelDidDisAppear()
    }

    interface OnCustomEffectCallback {
        fun onCustomEffectClick(effectContext: EffectContext)
        fun onCustomEffectDelete(effectContext: EffectContext)
    }
}
