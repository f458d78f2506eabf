package com.draritro.yecircle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ServerDirectoryTest {
    @Test
    fun normalizesTheServerAddressAndKeepsItsRules() {
        // A missing scheme becomes https; spaces and the trailing slash are dropped.
        assertEquals("https://a.example/api/yev4", V4ServerDirectory.normalizeApiBase(" a.example/api/yev4/ "))
        // A trailing server-info path is cut back to the API base.
        assertEquals("https://a.example/api/yev4", V4ServerDirectory.normalizeApiBase("https://a.example/api/yev4/server-info"))
        // Plain http is kept for localhost but refused for another host just below.
        assertEquals("http://localhost:8080/api/v4", V4ServerDirectory.normalizeApiBase("http://localhost:8080/api/v4"))
        assertThrows(IllegalArgumentException::class.java) { V4ServerDirectory.normalizeApiBase("http://a.example/api/yev4") }
        // A path that is not an API base is refused.
        assertThrows(IllegalArgumentException::class.java) { V4ServerDirectory.normalizeApiBase("https://a.example/other") }
        // Custom servers get ids from their address, so two addresses never share one.
        assertNotEquals(
            V4ServerDirectory.definition("https://a.example/api/yev4").id,
            V4ServerDirectory.definition("https://b.example/api/yev4").id
        )
    }
}
