package com.ai.fly.biz.material.view

import com.bi.basesdk.pojo.MaterialFormItem

/** A material's form; its listener hears each changed field. */
class MaterialFormLayout {
    interface FormChangeListener {
        fun onFormItemChanged(item: MaterialFormItem)
    }
}
