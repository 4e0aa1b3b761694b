package com.taptap.sdk.core.internal.event.iap.lib2plus

/** Builds a billing library parameter object by reflection. */
interface IParamsWrapper {
    /** The resolved classes and methods, or null when the billing library lacks them. */
    fun getReflectParams(): Any?
}
