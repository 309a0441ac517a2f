/*
 * Callback for a purchase's outcome: success, or failure with a code and an optional message.
 */
package com.ai.fly.pay

interface PayListener {
    fun onPaySuccess()

    fun onPayFail(code: Int, msg: String?)
}
