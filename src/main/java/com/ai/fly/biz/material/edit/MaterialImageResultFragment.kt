/*
 * newInstance stores the material and the picture path in the arguments. filePath reads that path
 * back on each access, so the Glide load in initView and every share see the same picture.
 */
package com.ai.fly.biz.material.edit

import android.os.Bundle
import android.widget.ImageView
import com.ai.fly.R
import com.bi.basesdk.pojo.MaterialItem
import com.bumptech.glide.Glide

/** The result screen's header for a made picture (or an image editor's result): shows it and shares it. */
class MaterialImageResultFragment : MaterialFileResultFragment() {

    companion object {
        @JvmStatic
        fun newInstance(materialItem: MaterialItem?, imagePath: String?): MaterialImageResultFragment =
            MaterialImageResultFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("material_item", materialItem)
                    putString("image_path", imagePath)
                }
            }
    }

    /**
     * Null when the fragment was built without newInstance or given a null path; the base's share
     * calls then pass null on.
     */
    override val filePath: String? get() = arguments?.getString("image_path")

    override val mimeType = "image/*"

    override fun getRootLayoutId(): Int = R.layout.material_image_result_fragment

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.result_image)?.let { Glide.with(this).load(filePath).into(it) }
    }
}
