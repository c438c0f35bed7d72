/*
 * Starts a server with one member and points Api at it. It then logs in through a view model
 * twice, first with the right password and then a wrong one, idling the main looper until each
 * outcome appears and printing it.
 */
package com.dorronor.common.viewmodel

import androidx.lifecycle.ViewModelStore

import com.dorronor.common.utils.Api

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import server.AppServer

/** The README's example: plays a login screen against the server replacement. Run: mvn test -Dtest=LoginExample */
@RunWith(RobolectricTestRunner::class)
class LoginExample {
    @Test
    fun run() {
        val server = AppServer(mutableListOf(AppServer.Member("13800000001", "secret"))).start()
        Api.BASE_URL = server.baseUrl
        val viewModel = loginViewModel(ViewModelStore())

        viewModel.loginByAccount("13800000001", "secret")
        idleUntil { viewModel.loginSuccessFlag.value != null }
        println("login with the right password: loginSuccessFlag=${viewModel.loginSuccessFlag.value}, Api.TOKEN=${Api.TOKEN}")

        viewModel.loginByAccount("13800000001", "wrong")
        // The failure shows as a toast, so the wait is for one.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        println("login with a wrong password: toast \"${ShadowToast.getTextOfLatestToast()}\"")
        server.stop()
    }
}
