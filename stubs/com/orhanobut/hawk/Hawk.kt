// Stub: a small working replacement for the Hawk key-value store (not served by Maven Central).
// It keeps each value as JSON in the app's SharedPreferences file "Hawk".
package com.orhanobut.hawk

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

object Hawk {
    private lateinit var preferences: SharedPreferences

    /**
     * Ready at once; Hawk itself needs init(context).build().
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences("Hawk", Context.MODE_PRIVATE)
    }

    fun <T> put(key: String, value: T): Boolean = preferences.edit().putString(key, Gson().toJson(value)).commit()
}
