/*
 * Serializable generic result carrying an integer code, optional message and typed content,
 * defaulting to zero, empty and null.
 */
package com.taptap.sdk.kit.internal.enginebridge

import android.support.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class EngineBridgeResult<T>(
    val code : Int = 0,
    val message : String? = "",
    val content : T? = null,
)
