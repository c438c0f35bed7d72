package com.dorronor.common.model

/** The data of a login reply: the session token, and for a WeChat login whether to log in or to bind first. */
class Data(var token: String? = null, var wxtype: String? = null)
