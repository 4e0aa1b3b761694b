package com.taptap.sdk.core

/**
 * The options of [TapTapSdk.init]. [region] 0 reads the OAID for events, 1 the GAID (and allows
 * in-app purchase auto logging).
 */
class TapTapSdkOptions @JvmOverloads constructor(
    var clientId: String,
    var clientToken: String,
    var region: Int = 0,
    var channel: String? = null
) {
    /** Writes the SDK's debug and info logs. */
    var enableLog: Boolean = false

    /** Lets custom event properties replace the preset ones of the same name. */
    var overrideBuiltInParameters: Boolean = false

    /** Logs in-app purchases automatically once auto events are on (region 1 only). */
    var autoIAPEventEnabled: Boolean = true
}
