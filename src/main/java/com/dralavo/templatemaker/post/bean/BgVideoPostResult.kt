package com.dralavo.templatemaker.post.bean

/** A failed background video post step (-3 upload, -5 register), thrown to end the chain. */
class BgVideoPostResult(val ret: Int) : Exception("background video post failed: $ret")
