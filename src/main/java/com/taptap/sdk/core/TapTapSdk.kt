package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.TapLogger

/** The SDK's entry: [init] starts the event part. */
object TapTapSdk {

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        TapLogger.enabled = options.enableLog
        TapEventLogger.initialize(context.applicationContext, options)
    }
}
