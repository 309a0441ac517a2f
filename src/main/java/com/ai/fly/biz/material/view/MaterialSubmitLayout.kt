/*
 * Inflates the submit layout into itself and keeps its label in step with two inputs: the text
 * from setSubmitText, and the state and lock flag from setSubmitBtnState. Each setter stores its
 * part and then calls refresh, which rebuilds the label from all three stored values, so the two
 * setters can be called in any order. The water and no-water buttons only get their click
 * listeners here.
 */
package com.ai.fly.biz.material.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ai.fly.R

/**
 * The material page's submit button. State -1 asks to download the material, 5 to watch an ad
 * first; otherwise it shows the material's submit text (with a lock mark while a share lock shows).
 */
class MaterialSubmitLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * This is the same view as submitTv, so the submit click listener is set on the label itself.
     */
    @JvmField
    val mSubmitLayout: View

    private val submitTv: TextView
    private var submitText: String? = null
    private var state = 0
    private var lockShow = false

    init {
        LayoutInflater.from(context).inflate(R.layout.material_submit_layout, this, true)
        submitTv = findViewById(R.id.submit_tv)
        mSubmitLayout = submitTv
    }

    fun setSubmitText(text: String?) {
        submitText = text
        refresh()
    }

    fun setSubmitClickListener(listener: OnClickListener?) = mSubmitLayout.setOnClickListener(listener)

    fun setWaterListener(listener: OnClickListener?) = findViewById<View>(R.id.water_btn).setOnClickListener(listener)

    fun setNoWaterListener(listener: OnClickListener?) = findViewById<View>(R.id.no_water_btn).setOnClickListener(listener)

    fun setSubmitBtnState(state: Int, price: String?, displayPrice: String?, duration: Float, lockShow: Boolean) {
        this.state = state
        this.lockShow = lockShow
        refresh()
    }

    private fun refresh() {
        // A null or empty submit text falls back to the generic make string. For example, state 0
        // with lockShow true and no text gives the locked string built around the make string.
        val make = if (submitText.isNullOrEmpty()) context.getString(R.string.material_submit_make) else submitText
        submitTv.text = when (state) {
            -1 -> context.getString(R.string.material_submit_download)
            5 -> context.getString(R.string.material_submit_watch_ad)
            else -> if (lockShow) context.getString(R.string.material_submit_locked, make) else make
        }
    }
}
