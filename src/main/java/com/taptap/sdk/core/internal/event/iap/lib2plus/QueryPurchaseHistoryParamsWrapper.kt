/*
 * Builds a billing library QueryPurchaseHistoryParams object through reflection.
 * ensureReflectParams resolves the classes and builder methods into a ReflectParams holder stored
 * in reflectParams. getQueryPurchaseHistoryParams then calls newBuilder, setProductType and build
 * in that order, while getReflectParams exposes the same holder.
 */
package com.taptap.sdk.core.internal.event.iap.lib2plus

import com.taptap.sdk.core.internal.event.iap.common.InAppPurchaseUtils
import java.lang.reflect.Method

class QueryPurchaseHistoryParamsWrapper : IParamsWrapper {

    /**
     * Set only when both classes and all three methods resolve; a failed lookup leaves any earlier
     * value in place.
     */
    private var reflectParams: ReflectParams? = null

    // Looks up the billing library's QueryPurchaseHistoryParams builder API by reflection.
    private fun ensureReflectParams() {
        val queryPurchaseHistoryParamsClazz =
            InAppPurchaseUtils.getClass("com.android.billingclient.api.QueryPurchaseHistoryParams")
        val builderClazz =
            InAppPurchaseUtils.getClass("com.android.billingclient.api.QueryPurchaseHistoryParams\$Builder")
        if (queryPurchaseHistoryParamsClazz != null && builderClazz != null) {
            val newBuilderMethod =
                InAppPurchaseUtils.getMethod(queryPurchaseHistoryParamsClazz, "newBuilder")
            val setProductType =
                InAppPurchaseUtils.getMethod(builderClazz, "setProductType", String::class.java)
            val buildMethod = InAppPurchaseUtils.getMethod(builderClazz, "build")
            if (newBuilderMethod != null && setProductType != null && buildMethod != null) {
                reflectParams = ReflectParams(
                    queryPurchaseHistoryParamsClazz,
                    builderClazz,
                    newBuilderMethod,
                    setProductType,
                    buildMethod
                )
            }
        }
    }

    fun getQueryPurchaseHistoryParams(productType: String?): Any? {
        // A null or empty product type returns null before any reflection runs.
        if (productType.isNullOrEmpty()) {
            return null
        }

        // The lookup repeats on every call because ensureReflectParams does not check for an
        // existing holder.
        ensureReflectParams()
        // newBuilder is invoked with a null receiver, as a static method. A null at any step stops
        // the chain and returns null.
        return reflectParams?.let { params ->
            InAppPurchaseUtils.invokeMethod(
                params.queryPurchaseHistoryParamsClazz, params.newBuilderMethod, null
            )?.let { builder ->
                InAppPurchaseUtils.invokeMethod(
                    params.builderClazz,
                    params.setProductType,
                    builder,
                    productType
                )?.let {
                    // The value returned by setProductType, not the original builder, is what
                    // build runs on.
                    InAppPurchaseUtils.invokeMethod(params.builderClazz, params.buildMethod, it)
                }
            }
        }
    }

    data class ReflectParams(
        internal val queryPurchaseHistoryParamsClazz: Class<*>,
        internal val builderClazz: Class<*>,
        internal val newBuilderMethod: Method,
        internal val setProductType: Method,
        internal val buildMethod: Method
    )

    override fun getReflectParams(): ReflectParams? {
        ensureReflectParams()
        return reflectParams
    }
}
