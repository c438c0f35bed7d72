/*
 * Drives LoginViewModel under Robolectric against an AppServer on a loopback port. JUnit builds a
 * fresh instance per test, so each test gets its own server, members and view model; setUp points
 * Api at that server and clears the token. Each test calls one view-model method and then waits in
 * idleUntil until a LiveData flag or a toast shows the result. That result is checked against
 * Api.TOKEN, the server's member objects, Hawk and EventBus. tearDown clears the store, which
 * disposes pending requests, and stops the server.
 */
package com.dorronor.common.viewmodel

import android.app.Activity
import android.app.Application
import android.os.Looper

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.dorronor.common.model.WeChatLoginBean
import com.dorronor.common.utils.Api
import com.dorronor.waimai.R
import com.dorronor.waimai.WaimaiApplication
import com.dorronor.waimai.model.MessageEvent
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import server.AppServer

/** Runs the main looper until the condition holds, for at most five seconds. */
fun idleUntil(condition: () -> Boolean) {
    // A wall-clock deadline, since the reply arrives over a real socket and its timing varies.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        // Robolectric's main looper runs queued work only when told to, so each pass delivers
        // whatever was posted since the last one.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Checked again after the loop so that a timeout fails the test instead of returning quietly.
    assertTrue("timed out", condition())
}

/** A screen's way to the view model. */
fun loginViewModel(store: ViewModelStore): LoginViewModel = ViewModelProvider(store,
        ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication()))[LoginViewModel::class.java]

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    /**
     * Robolectric builds this application from the manifest; its SharedPreferences also back the
     * Hawk, JPush and Umeng stubs.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same object the server holds, so tests can read the token and password it writes.
     */
    private val member = AppServer.Member("13800000001", "secret")
    /**
     * Codes for both numbers and one login token; the second number has no member, for the phone
     * change test.
     */
    private val server = AppServer(mutableListOf(member), mapOf("13800000001" to "1234", "13900000002" to "5678"),
            mutableMapOf("once" to "13800000001")).start()
    private val store = ViewModelStore()
    private val viewModel = loginViewModel(store)
    private val events = mutableListOf<String>()
    private val subscriber = object {
        @Subscribe
        fun onEvent(event: MessageEvent) {
            events.add(event.message)
        }
    }

    @Before
    fun setUp() {
        Api.BASE_URL = server.baseUrl
        // Api is a global object, so without this a token from an earlier test would carry over.
        Api.TOKEN = null
        EventBus.getDefault().register(subscriber)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(subscriber)
        store.clear()
        server.stop()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Reads the Hawk stub's file directly, so values come back as the JSON text it wrote.
     */
    private fun hawk(key: String) = app.getSharedPreferences("Hawk", 0).getString(key, null)

    private fun logIn() {
        viewModel.loginByAccount("13800000001", "secret")
        idleUntil { viewModel.loginSuccessFlag.value == true }
    }

    @Test
    fun theAppStartsFromTheManifest() {
        assertTrue(app is WaimaiApplication)
        // The JPush stub keeps its ID under registration_id in the jpush file, so equality shows
        // that onCreate stored that value in Api.
        assertEquals(Api.REGISTRATION_ID, app.getSharedPreferences("jpush", 0).getString("registration_id", null))
    }

    @Test
    fun loginByValidateCodeStoresTheSessionBeforeSignalling() {
        var tokenAtEvent: String? = null
        // observeForever fires on each change, so tokenAtEvent holds Api.TOKEN as it was when the
        // flag was set.
        viewModel.loginSuccessFlag.observeForever { tokenAtEvent = Api.TOKEN }
        viewModel.loginByValidateCode("13800000001", "1234")
        idleUntil { viewModel.loginSuccessFlag.value == true }
        assertEquals(member.token, tokenAtEvent)
        // Hawk keeps values as JSON: the token string keeps its quotes, and Gson leaves Data's
        // null wxtype out of user.
        assertEquals("\"${member.token}\"", hawk("user_token"))
        assertEquals("{\"token\":\"${member.token}\"}", hawk("user"))
        assertEquals(listOf("loginSuccess"), events)
    }

    @Test
    fun loginByAccountLogsInWithThePassword() {
        logIn()
        assertEquals(member.token, Api.TOKEN)
    }

    @Test
    fun aWrongPasswordOrCodeToastsTheServersMessage() {
        viewModel.loginByAccount("13800000001", "wrong")
        idleUntil { toast() == "Wrong password" }
        // 0000 is not the 1234 issued for this number, so the server answers "Wrong SMS code".
        viewModel.loginByValidateCode("13800000001", "0000")
        idleUntil { toast() == "Wrong SMS code" }
        assertNull(viewModel.loginSuccessFlag.value)
        assertNull(Api.TOKEN)
    }

    @Test
    fun loginAuthTakesALoginTokenOnce() {
        viewModel.loginAuth("once")
        idleUntil { viewModel.loginSuccessFlag.value == true }
        assertEquals(member.token, Api.TOKEN)
        // The server removed "once" on its first use, so this second use is refused.
        viewModel.loginAuth("once")
        idleUntil { toast() == "Invalid login token" }
    }

    @Test
    fun doWeChatAuthHandsOnFreshUserInfoDroppingAnEarlierGrant() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calls = mutableListOf<String>()
        val listener = object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) { calls.add("start") }
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) { calls.add("complete ${data?.get("unionid")}") }
            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) { calls.add("error") }
            override fun onCancel(platform: SHARE_MEDIA?, action: Int) { calls.add("cancel") }
        }
        viewModel.doWeChatAuth(activity, listener)
        // The Umeng stub now records WEIXIN as authorised, so the next call meets an earlier
        // grant.
        assertTrue(UMShareAPI.get(activity).isAuthorize(activity, SHARE_MEDIA.WEIXIN))
        viewModel.doWeChatAuth(activity, listener)
        assertEquals(2, calls.count { it == "start" })
        assertEquals(2, calls.count { it.startsWith("complete unionid-") })
        // Had the stub's deleteOauth been given this listener, it would have added a start and a
        // "complete null"; four calls in all rule that out.
        assertEquals(4, calls.size)
    }

    @Test
    fun loginByWeChatLogsInABoundMember() {
        member.wxUnionid = "u1"
        viewModel.loginByWeChat(WeChatLoginBean("o1", "u1", "Li", ""))
        idleUntil { viewModel.loginSuccessFlag.value == true }
        assertEquals(member.token, Api.TOKEN)
        assertNull(viewModel.needWeChatBindFlag.value)
    }

    @Test
    fun anUnboundWeChatIdentityIsBoundThenLoggedIn() {
        val bean = WeChatLoginBean("o2", "u2", "Wang", "http://head")
        viewModel.loginByWeChat(bean)
        idleUntil { viewModel.needWeChatBindFlag.value == true }
        assertNull(viewModel.loginSuccessFlag.value)
        // The member's number and its code 1234 attach u2 to that existing member and open a
        // session.
        viewModel.bindWeChat(bean, "13800000001", "1234")
        idleUntil { viewModel.loginSuccessFlag.value == true }
        assertEquals("u2", member.wxUnionid)
        assertEquals(member.token, Api.TOKEN)
    }

    @Test
    fun retrievePasswordChangesTheSessionMembersPassword() {
        logIn()
        viewModel.retrievePassword("1234", "newSecret")
        idleUntil { viewModel.modifyPasswordSuccessFlag.value == true }
        assertEquals("newSecret", member.passwd)
    }

    @Test
    fun retrievePasswordWithoutASessionToastsTheServersMessage() {
        // With no session HttpUtils sends an empty token header, which matches no member, so the
        // server answers "Please log in first".
        viewModel.retrievePassword("1234", "newSecret")
        idleUntil { toast() == "Please log in first" }
        assertNull(viewModel.modifyPasswordSuccessFlag.value)
        assertEquals("secret", member.passwd)
    }

    @Test
    fun forgetPasswordResetsThePassword() {
        viewModel.forgetPassword("13800000001", "1234", "newSecret")
        idleUntil { viewModel.forgetPasswordFlag.value == true }
        assertEquals(app.getString(R.string.change_success), toast())
        assertEquals("newSecret", member.passwd)
    }

    @Test
    fun changeBindPhoneMovesTheMemberToTheNewNumber() {
        logIn()
        // 13900000002 has code 5678 and no member yet, so the server moves the session member onto
        // it.
        viewModel.changeBindPhone("13900000002", "5678")
        idleUntil { viewModel.changeBindPhoneFlag.value == true }
        assertEquals(app.getString(R.string.change_success), toast())
        assertEquals("13900000002", member.mobile)
    }

    @Test
    fun anUnreachableServerToastsAnError() {
        // With the server gone the request fails to connect, so the error comes from the client
        // and not from a server reply.
        server.stop()
        viewModel.loginByAccount("13800000001", "secret")
        idleUntil { toast() != null }
        assertNull(viewModel.loginSuccessFlag.value)
    }

    @Test
    fun theLoadingDialogShowsWhileTheRequestRuns() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        viewModel.loginByAccount("13800000001", "secret", activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        idleUntil { viewModel.loginSuccessFlag.value == true }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun clearingTheViewModelDisposesAPendingRequest() {
        viewModel.loginByAccount("13800000001", "secret")
        // Cleared straight after the call, so the request is disposed before its reply can be
        // handled.
        store.clear()
        // Gives a stray reply time to arrive and the looper a chance to deliver it, so one that
        // slipped through would show below.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.loginSuccessFlag.value)
        assertNull(Api.TOKEN)
    }
}
