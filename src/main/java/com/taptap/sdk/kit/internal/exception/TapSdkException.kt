package com.taptap.sdk.kit.internal.exception

/** A misuse of the SDK, such as a user event before setUser. */
open class TapSdkException(message: String?) : RuntimeException(message)

/** An SDK call before TapTapSdk.init. */
class TapSdkNotInitializedException(message: String?) : TapSdkException(message)

/** A failure handed to a [com.taptap.sdk.kit.internal.callback.TapTapCallback]. */
class TapTapException(val code: Int, message: String?) : Exception(message) {
    constructor(message: String?) : this(-1, message)
}
