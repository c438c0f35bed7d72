/*
 * On startup it initialises Hawk first, then copies the push registration ID into
 * Api.REGISTRATION_ID.
 */
package com.dorronor.waimai

import android.app.Application

import cn.jpush.android.api.JPushInterface

import com.dorronor.common.utils.Api
import com.orhanobut.hawk.Hawk

class WaimaiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Hawk.init(this)
        Api.REGISTRATION_ID = JPushInterface.getRegistrationID(this)
    }
}
