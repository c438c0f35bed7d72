/*
 * Runs the network calls behind the account screens: login by SMS code, password, login token or
 * WeChat, WeChat binding, password reset and phone-number change. Each request method builds a
 * JSON body and posts it through HttpUtils. It parses the reply into BaseResponse<Data> with
 * GsonConvertForRx, runs on the io scheduler, delivers on the main thread and wraps the call in
 * DialogTransformer. Logins that succeed share one path: the token goes into Api.TOKEN, the Data
 * object and token go into Hawk, loginSuccessFlag becomes true and a "loginSuccess" MessageEvent
 * is posted on EventBus. Other results are exposed as LiveData flags, and failures are shown as
 * Toasts.
 */
package com.dorronor.common.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import cn.jpush.android.api.JPushInterface

import com.dorronor.common.dialog.DialogTransformer
import com.dorronor.common.model.Data
import com.dorronor.common.model.WeChatLoginBean
import com.dorronor.common.utils.Api
import com.dorronor.common.utils.BaseResponse
import com.dorronor.common.utils.register
import com.dorronor.common.utils.HttpUtils
import com.dorronor.mall.net.AbsApiSubscriber
import com.dorronor.waimai.R
import com.dorronor.waimai.model.MessageEvent
import com.dorronor.waimai.utils.GsonConvertForRx
import com.orhanobut.hawk.Hawk
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Screens observe the flags below and react when one becomes true. Every flag is only ever set to
 * true, never back to false or null, so an observer cannot tell two successes in a row apart by
 * the value alone.
 */
class LoginViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Set to true by loginByValidateCode, loginAuth, loginByAccount and bindWeChat, and by
     * loginByWeChat when the server answers "wxlogin". It is only set after the token and user
     * have been stored, so observers can read them straight away.
     */
    val loginSuccessFlag: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true only when the WeChat login reply has wxtype "wxbind". The screen then has to
     * collect a phone number and SMS code and call bindWeChat with the same WeChatLoginBean.
     */
    val needWeChatBindFlag:MutableLiveData<Boolean> = MutableLiveData()
    val modifyPasswordSuccessFlag:MutableLiveData<Boolean> = MutableLiveData()
    val forgetPasswordFlag:MutableLiveData<Boolean> = MutableLiveData()
    val changeBindPhoneFlag:MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Read once, on first use, from JPush for the application context. A null registration ID
     * becomes "", so the "register_id" field is always present in the JSON, even if empty.
     */
    private val registerId: String by lazy {
        JPushInterface.getRegistrationID(getApplication<Application>())?:""
    }

    /**
     * Sends the phone and SMS code to the same "client/passport/login" path that loginByAccount
     * uses. Here the "sms_code" key is sent instead of "passwd".
     */
    fun loginByValidateCode(phoneNum: String, validateCode: String, context: Context? = null) {
        val json = JSONObject()
        json.put("mobile", phoneNum)
        json.put("sms_code", validateCode)
        json.put("register_id", registerId)
        val body = json.toString()
        // The `.map` step turns the raw reply into BaseResponse<Data>. subscribeOn and observeOn
        // make sure the onSuccess and onFailure callbacks, and so the LiveData `.value` writes,
        // run on the main thread, where setValue must be called.
        HttpUtils.postWithObserver("client/passport/login", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // A reply with data but a null or empty token is treated as a silent
                        // no-op: nothing is stored, no flag changes and no Toast is shown.
                        if (null != t?.data && !TextUtils.isEmpty(t.data?.token)) {
                            Api.TOKEN = t.data?.token
                            // Hawk keeps the whole Data under "user" and the token separately
                            // under "user_token". Api.TOKEN holds it in memory for the running
                            // process.
                            Hawk.put("user", t.data)
                            Hawk.put("user_token", t.data?.token)
                            loginSuccessFlag.value = true
                            // The EventBus post comes after the flag, so other components that
                            // listen for "loginSuccess" learn of the login even if they do not
                            // observe this view model.
                            EventBus.getDefault().post(MessageEvent("loginSuccess"))

                        }
                    }

                    // The exception's message is shown only when it is an IllegalStateException.
                    // Otherwise the error string is shown if it is non-null, and if both checks
                    // miss, nothing is shown.
                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is IllegalStateException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }

   /**
    * Gets WeChat user info through UMShareAPI, and all results go to the caller's listener. If
    * WeChat is already authorized, the old authorization is first deleted so that getPlatformInfo
    * runs a fresh auth instead of reusing the stale one.
    */
   fun doWeChatAuth(activity: Activity,listener: UMAuthListener){
       if (UMShareAPI.get(activity).isAuthorize(activity,SHARE_MEDIA.WEIXIN)) {
           // Drop the old authorization first, then fetch the user info again
           UMShareAPI.get(activity).deleteOauth(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
               // onStart of the delete step is not passed on. The listener's own onStart comes
               // from the later getPlatformInfo call.
               override fun onStart(platform: SHARE_MEDIA?) {
               }

               override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {
                   // getPlatformInfo only runs once the deletion has completed. Calling it in
                   // parallel could race with the deletion.
                   UMShareAPI.get(activity).getPlatformInfo(activity,SHARE_MEDIA.WEIXIN,listener)
               }

               // If the deletion fails or is cancelled, getPlatformInfo is never called. The
               // caller sees that error or cancel through its listener instead.
               override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                   listener.onError(platform, action, t)
               }

               override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                   listener.onCancel(platform, action)
               }
           })
       } else {
           UMShareAPI.get(activity).getPlatformInfo(activity,SHARE_MEDIA.WEIXIN,listener)
       }
    }

    /**
     * Swaps a login token for a session at "client/passport/loginverify". The body holds only
     * "logintoken", with no register_id.
     */
    fun loginAuth(loginToken: String, context: Context? = null) {
        val json = JSONObject()
        json.put("logintoken", loginToken)
        val body = json.toString()
        HttpUtils.postWithObserver("client/passport/loginverify", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context,true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // Like loginByValidateCode, this needs both data and a non-empty token
                        // before anything is stored.
                        if (null != t?.data && !TextUtils.isEmpty(t.data?.token)) {
                            Api.TOKEN = t.data?.token
                            Hawk.put("user", t.data)
                            Hawk.put("user_token", t.data?.token)
                            loginSuccessFlag.value = true
                            EventBus.getDefault().post(MessageEvent("loginSuccess"))
                        }
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            // Here only GsonConvertForRx.ServerErrorException messages are shown
                            // directly. Any other throwable falls through to the error string.
                            t is GsonConvertForRx.ServerErrorException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }

    /**
     * The WeChat profile fields come from the WeChatLoginBean as given. Any null field is passed
     * to JSONObject.put as is.
     */
    fun loginByWeChat(weChatLoginBean: WeChatLoginBean, context: Context? = null) {
        val json = JSONObject()
        json.put("wx_openid", weChatLoginBean.openid)
        json.put("wx_unionid", weChatLoginBean.unionid)
        json.put("wx_nickname", weChatLoginBean.name)
        json.put("wx_headimgurl", weChatLoginBean.imageUrl)
        json.put("register_id", registerId)
        val body = json.toString()
        HttpUtils.postWithObserver("client/passport/wxlogin", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // Only data must be non-null here. The reply's wxtype then picks the
                        // branch.
                        if (null != t?.data ) {
                            // Example: wxtype "wxlogin" stores the session and sets
                            // loginSuccessFlag, and "wxbind" only sets needWeChatBindFlag. Null or
                            // any other value does nothing, and the screen gets no signal.
                            when (t.data?.wxtype) {
                                "wxlogin" -> {
                                    // In this branch the token is stored without an emptiness
                                    // check.
                                    Api.TOKEN = t.data?.token
                                    Hawk.put("user", t.data)
                                    Hawk.put("user_token", t.data?.token)
                                    loginSuccessFlag.value = true
                                    EventBus.getDefault().post(MessageEvent("loginSuccess"))
                                }
                                "wxbind" -> {
                                    // Nothing is stored in this case. The user is not logged in
                                    // until bindWeChat succeeds.
                                    needWeChatBindFlag.value = true
                                }
                            }
                        }
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is GsonConvertForRx.ServerErrorException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }

    /**
     * Links a WeChat account to a phone confirmed by SMS code. It sends both the phone fields and
     * the WeChat fields in one body to "client/passport/wxbind".
     */
    fun bindWeChat(weChatLoginBean: WeChatLoginBean, phoneNum: String, validateCode: String, context: Context? = null) {
        val json = JSONObject()
        json.put("mobile", phoneNum)
        json.put("sms_code", validateCode)
        // The register_id here comes from Api.REGISTRATION_ID, not from the lazily read registerId
        // used by the other login methods.
        json.put("register_id", Api.REGISTRATION_ID)
        json.put("wx_openid", weChatLoginBean.openid)
        json.put("wx_unionid", weChatLoginBean.unionid)
        json.put("wx_nickname", weChatLoginBean.name)
        json.put("wx_headimgurl", weChatLoginBean.imageUrl)
        val body = json.toString()
        HttpUtils.postWithObserver("client/passport/wxbind", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // Success only needs non-null data. The token may be null or empty and is
                        // still written to Api.TOKEN and Hawk before loginSuccessFlag becomes
                        // true.
                        if (null != t?.data) {
                            Api.TOKEN = t.data?.token
                            Hawk.put("user", t.data)
                            Hawk.put("user_token", t.data?.token)
                            loginSuccessFlag.value = true
                            EventBus.getDefault().post(MessageEvent("loginSuccess"))
                        }
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is IllegalStateException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }

    /**
     * Password login on the same path as SMS login, using the "passwd" key.
     */
    fun loginByAccount(phoneNum: String, password: String, context: Context? = null){
        val json = JSONObject()
        json.put("mobile", phoneNum)
        json.put("passwd", password)
        json.put("register_id", registerId)
        val body = json.toString()
        HttpUtils.postWithObserver("client/passport/login", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // Unlike loginByValidateCode, there is no token check. Any reply with data
                        // counts as a login, even if the stored token is null.
                        if (null != t?.data) {
                            Api.TOKEN = t.data?.token
                            Hawk.put("user", t.data)
                            Hawk.put("user_token", t.data?.token)
                            loginSuccessFlag.value = true
                            EventBus.getDefault().post(MessageEvent("loginSuccess"))
                        }
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is IllegalStateException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }

    /**
     * Changes the password by SMS code alone, with no phone number in the body, at
     * "client/member/passwd". Who the request applies to depends on what HttpUtils sends along
     * with it.
     */
    fun retrievePassword(validateCode: String, newPassword: String, context: Context? = null){
        val json = JSONObject()
        json.put("sms_code", validateCode)
        json.put("new_passwd", newPassword)
        val body = json.toString()
        HttpUtils.postWithObserver("client/member/passwd", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // The flag is set for any reply that reaches onSuccess, whatever t or its
                        // data holds.
                        modifyPasswordSuccessFlag.value = true
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is GsonConvertForRx.ServerErrorException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)

    }

    /**
     * Resets the password for the given phone at "client/passport/forgot". On success it sets
     * forgetPasswordFlag and shows the change_success string itself, so the screen need not show a
     * Toast too.
     */
    fun forgetPassword(phoneNum: String, validateCode: String, newPassword: String, context: Context? = null) {
        val json = JSONObject()
        json.put("mobile", phoneNum)
        json.put("sms_code", validateCode)
        json.put("new_passwd", newPassword)
        val body = json.toString()
        HttpUtils.postWithObserver("client/passport/forgot", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        // Like retrievePassword, this does not look at the reply body. Reaching
                        // onSuccess is enough.
                        forgetPasswordFlag.value = true
                        Toast.makeText(getApplication(),R.string.change_success,Toast.LENGTH_SHORT).show()
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            t is GsonConvertForRx.ServerErrorException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }


    /**
     * Sends the new phone number as "new_mobile" with its SMS code to
     * "client/member/updatemobile". On any onSuccess it sets changeBindPhoneFlag and shows
     * change_success. The stored "user" in Hawk is not updated here.
     */
    fun changeBindPhone(phoneNum: String, code: String, context: Context? = null){
        val json = JSONObject()
        json.put("new_mobile", phoneNum)
        json.put("sms_code", code)
        val body = json.toString()
        HttpUtils.postWithObserver("client/member/updatemobile", body)
                .map(object : GsonConvertForRx<BaseResponse<Data>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DialogTransformer(context, true))
                .subscribeWith(object : AbsApiSubscriber<BaseResponse<Data>>() {
                    override fun onSuccess(t: BaseResponse<Data>?) {
                        changeBindPhoneFlag.value = true
                        Toast.makeText(getApplication(),R.string.change_success,Toast.LENGTH_SHORT).show()
                    }

                    override fun onFailure(t: Throwable?, error: String?) {
                        t?.printStackTrace()
                        when {
                            // As in the other handlers, only the exception type checked here gets
                            // its own message shown. Any other throwable shows the error string,
                            // and nothing is shown if that is null.
                            t is IllegalStateException -> Toast.makeText(getApplication(), t?.message, Toast.LENGTH_SHORT).show()
                            null != error -> Toast.makeText(getApplication(), error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }).register(this)
    }



}
