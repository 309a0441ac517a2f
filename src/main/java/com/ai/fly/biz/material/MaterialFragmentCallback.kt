package com.ai.fly.biz.material

/** A material form's submit: the form's values and its local images (by field), uploaded before submitting. */
interface MaterialFragmentCallback {
    fun uploadImagesThenSubmit(params: HashMap<String, String>, images: HashMap<String, String>)
}
