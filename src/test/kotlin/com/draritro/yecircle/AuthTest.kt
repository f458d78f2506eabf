package com.draritro.yecircle

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private lateinit var server: V4StandIn
    private lateinit var app: AppViewModel

    @Before
    fun start() {
        server = V4StandIn()
        app = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun stop() = server.close()

    private fun registerParent(account: String, password: String) {
        app.loginMethod.value = "password"
        app.registerRole.value = UserRole.PARENT
        app.register(account, "", "", password, password)
        awaitMain { app.registerStep.value == 3 }
        app.completeRegister()
        awaitMain { app.route.value == AppRoute.PARENT_HOME }
    }

    @Test
    fun registersLogsOutAndLogsInWithPassword() {
        registerParent("mom01", "secret1")
        app.logout()
        awaitMain { app.route.value == AppRoute.LOGIN && !app.api.hasSession }
        app.login("mom01", "secret1")
        awaitMain { app.route.value == AppRoute.PARENT_HOME && app.api.hasSession }
        assertEquals("家长", app.userName.value)
    }
}
