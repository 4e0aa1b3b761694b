/*
 * Checks that EngineBridgeResult decodes JSON with missing fields: an absent code reads 0, the
 * second field reads empty, and an absent content reads null.
 */
package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class EngineBridgeResultTest {

    @Test
    fun payloadsOmittingFieldsDecodeWithDefaults() {
        assertEquals(EngineBridgeResult<String>(0, "", "ok"), Json.decodeFromString<EngineBridgeResult<String>>("""{"content":"ok"}"""))
        assertEquals(EngineBridgeResult<String>(3, "", null), Json.decodeFromString<EngineBridgeResult<String>>("""{"code":3}"""))
    }
}
