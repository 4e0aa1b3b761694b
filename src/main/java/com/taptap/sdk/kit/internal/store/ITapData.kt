package com.taptap.sdk.kit.internal.store

import java.io.Serializable

/** A record of a [TapDataStore]: Java-serializable, ordered by its creation time. */
interface ITapData<T> : Serializable {
    val createTime: Long
}
