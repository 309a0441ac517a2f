package com.groud.luluchatchannel.module.exception

/** A failed channel request: an HTTP status, the server's negative code, or the client's own 44xxx/9008 codes. */
class ChException(val code: Int, message: String) : Exception(message)
