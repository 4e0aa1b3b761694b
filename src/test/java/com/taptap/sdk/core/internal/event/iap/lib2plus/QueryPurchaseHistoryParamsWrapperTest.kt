/*
 * Checks QueryPurchaseHistoryParamsWrapper, which builds billing query params for a product type,
 * both with the billing library present and with its classes unloadable.
 */
package com.taptap.sdk.core.internal.event.iap.lib2plus

import com.android.billingclient.api.QueryPurchaseHistoryParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.URLClassLoader

class QueryPurchaseHistoryParamsWrapperTest {

    @Test
    fun buildsParamsFromBillingLibrary() {
        val wrapper = QueryPurchaseHistoryParamsWrapper()
        val params = wrapper.getQueryPurchaseHistoryParams("subs") as QueryPurchaseHistoryParams
        assertEquals("subs", params.productType)
        // An empty product type gives null instead of params.
        assertNull(wrapper.getQueryPurchaseHistoryParams(""))
    }

    /** Loads the wrapper again where the billing library's classes do not resolve. */
    @Test
    fun returnsNullWithoutBillingLibrary() {
        val classes = QueryPurchaseHistoryParamsWrapper::class.java.protectionDomain.codeSource.location
        // This loader loads com.taptap classes itself, fresh from the wrapper's code location, and
        // refuses billing classes with ClassNotFoundException; all other classes come from the
        // parent.
        val loader = object : URLClassLoader(arrayOf(classes), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = when {
                name.startsWith("com.android.billingclient.") -> throw ClassNotFoundException(name)
                name.startsWith("com.taptap.") -> findLoadedClass(name) ?: findClass(name)
                else -> super.loadClass(name, resolve)
            }
        }
        // The fresh class is a different type from the test's own, so it is created and called by
        // reflection rather than by a cast.
        val wrapper = loader.loadClass(QueryPurchaseHistoryParamsWrapper::class.java.name).getConstructor().newInstance()
        val getParams = wrapper.javaClass.getMethod("getQueryPurchaseHistoryParams", String::class.java)
        // Both methods return null rather than throw when billing classes cannot be loaded.
        assertNull(getParams.invoke(wrapper, "inapp"))
        assertNull(wrapper.javaClass.getMethod("getReflectParams").invoke(wrapper))
    }
}
