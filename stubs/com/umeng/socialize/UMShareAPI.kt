// Stub: a plain stand-in for the Umeng share SDK's WeChat sign-in (not served by Maven Central).
// It keeps whether a platform is authorised in the app's SharedPreferences and calls the listener
// back at once, onStart then onComplete. The signed-in WeChat user is this install's own, made once.
package com.umeng.socialize

import android.content.Context

import com.umeng.socialize.bean.SHARE_MEDIA

import java.util.UUID

class UMShareAPI private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("umeng", Context.MODE_PRIVATE)

    fun isAuthorize(context: Context, platform: SHARE_MEDIA): Boolean = preferences.getBoolean(platform.name, false)

    fun deleteOauth(context: Context, platform: SHARE_MEDIA, listener: UMAuthListener) {
        listener.onStart(platform)
        preferences.edit().putBoolean(platform.name, false).apply()
        listener.onComplete(platform, ACTION_DELETE, mutableMapOf())
    }

    fun getPlatformInfo(context: Context, platform: SHARE_MEDIA, listener: UMAuthListener) {
        listener.onStart(platform)
        val id = preferences.getString("user", null) ?: UUID.randomUUID().toString()
        preferences.edit().putString("user", id).putBoolean(platform.name, true).apply()
        listener.onComplete(platform, ACTION_GET_PROFILE, mutableMapOf(
                "openid" to "openid-$id", "unionid" to "unionid-$id", "name" to "WeChat user", "iconurl" to ""))
    }

    companion object {
        private const val ACTION_DELETE = 1
        private const val ACTION_GET_PROFILE = 2

        /**
         * Makes a new instance on every call, unlike Umeng's get, which keeps a single one; the
         * shared preferences carry state between instances.
         */
        fun get(context: Context) = UMShareAPI(context.applicationContext)
    }
}
