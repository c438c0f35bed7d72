// Stub: a plain stand-in for the JPush push service (not served by Maven Central). The
// registration ID is this install's own, made once and kept in SharedPreferences.
package cn.jpush.android.api

import android.content.Context

import java.util.UUID

object JPushInterface {
    /**
     * JPush itself gets this ID from its push servers.
     */
    fun getRegistrationID(context: Context): String? {
        val preferences = context.getSharedPreferences("jpush", Context.MODE_PRIVATE)
        return preferences.getString("registration_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("registration_id", it).apply() }
    }
}
