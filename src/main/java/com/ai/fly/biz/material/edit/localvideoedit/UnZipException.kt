package com.ai.fly.biz.material.edit.localvideoedit

/** A material package was downloaded but could not be unpacked; downloading it again does not help. */
class UnZipException(message: String) : Exception(message)
