package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

/** The outcome of an asynchronous SDK call: exactly one of the three is called. */
interface TapTapCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onFail(exception: TapTapException)
}
