package com.dorronor.common.model

/** The WeChat identity returned by the WeChat authorization. */
class WeChatLoginBean(val openid: String?, val unionid: String?, val name: String?, val imageUrl: String?)
