/*
 * Keeps what a native method settles the promise with: the value, or the rejection code and
 * message.
 */
package com.prisalio.smsgateway.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Stand-in for a JavaScript promise handed to a native method: it keeps the value it was resolved
 * with, or the code and message it was rejected with.
 */
class PromesseJs : Promise {
  @Volatile var valeur: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var reglee = false

  override fun resolve(value: Any?) = regler(value, null, null)

  override fun reject(code: String, message: String?) = regler(null, code, message)
  override fun reject(code: String, throwable: Throwable?) = regler(null, code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = regler(null, code, message)
  override fun reject(throwable: Throwable) = regler(null, "EUNSPECIFIED", throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
  override fun reject(code: String, userInfo: WritableMap) = regler(null, code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = regler(null, code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    regler(null, code ?: "EUNSPECIFIED", message)
  @Deprecated("React Native's own deprecation")
  override fun reject(message: String) = regler(null, "EUNSPECIFIED", message)

  private fun regler(valeur: Any?, code: String?, message: String?) {
    // Settling twice throws here; React Native's PromiseImpl ignores later calls.
    check(!reglee) { "promise settled twice" }
    this.valeur = valeur
    this.code = code
    this.message = message
    reglee = true
  }
}
