package com.ai.fly.biz.material.edit

import java.io.File

/** Deletes the temporary images a make left behind. */
fun deleteImages(paths: List<String>?) {
    paths?.forEach { File(it).delete() }
}
